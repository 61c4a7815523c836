/*
 * Exception with a fixed message, raised when the manager is already running another command.
 */
package com.valrefen.network.ama.exceptions

class AmaManagerBusyException : Exception("Manager busy executing another command.")

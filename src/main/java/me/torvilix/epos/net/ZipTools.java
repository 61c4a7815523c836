/*
 * Declares a public class with no fields or methods.
 */
package me.torvilix.epos.net;

public class ZipTools {
}

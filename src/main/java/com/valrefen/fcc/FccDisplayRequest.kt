/*
 * Display requests are either a single idle-screen object or a message screen carrying text.
 */
package com.valrefen.fcc

sealed class FccDisplayRequest {
    object IdleScreen : FccDisplayRequest()

    class MessageScreen(
        val message: String,
    ) : FccDisplayRequest()
}

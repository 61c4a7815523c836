/*
 * Parse uppercases decision text, so "accept" gives ACCEPT, while unknown text makes valueOf
 * throw.
 */
package com.valrefen.fcc

import java.util.Locale

enum class FccDecision {
    ACCEPT,
    FAILURE,
    REJECT,
    ERROR;

    companion object {
        @JvmStatic
        fun parse(decision: String): FccDecision {
            return valueOf(decision.uppercase(Locale.ROOT))
        }
    }
}

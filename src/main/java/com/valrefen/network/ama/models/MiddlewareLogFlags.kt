/*
 * Turns a string of single-letter codes into a set of log-selection flags and turns a set back
 * into letters; DEFAULT stands for the case with no letter.
 */
package com.valrefen.network.ama.models

enum class MiddlewareLogFlags(val value: Char?) {
    DEFAULT(null),
    APPLICATION_LOGS('A'),
    SYSTEM_EVENT_LOGS('E'),
    APPLICATION_CONFIG_FILES('C'),
    PAL_CONFIG_INFO('P'),
    PAL_DATABASE('D'),
    ALL_LOG_FILES('L');

    companion object {
        /**
         * Null or blank input gives the five default flags; otherwise each known letter adds its
         * flag and unknown letters are dropped, so "AXLA" yields APPLICATION_LOGS and
         * ALL_LOG_FILES once each.
         */
        @JvmStatic
        fun getMiddlewareLogFlags(s: String?) =
            mutableSetOf<MiddlewareLogFlags>().apply {
                // No flags given: fall back to the default selection
                if (s.isNullOrBlank()) {
                    add(DEFAULT)
                    add(APPLICATION_LOGS)
                    add(APPLICATION_CONFIG_FILES)
                    add(SYSTEM_EVENT_LOGS)
                    add(PAL_CONFIG_INFO)
                } else {
                    s.toCharArray().forEach { getMiddlewareLogFlag(it)?.let { f -> add(f) } }
                }
            }

        @JvmStatic
        fun getMiddlewareLogFlag(c: Char): MiddlewareLogFlags? =
            values().firstOrNull { c == it.value }

        @JvmStatic
        fun toJsonString(flags: Set<MiddlewareLogFlags>) =
            buildString {
                // DEFAULT has no letter and adds nothing; letters come out in the set's iteration
                // order.
                flags.forEach { it.value?.let { append(it) } }
            }
    }
}

package com.valrefen.network.ama.models

import org.json.JSONObject

/**
 * A count answered by the AMA server, e.g. {"count":2} for the commands waiting.
 */
data class Count(val count: Int) {
    companion object {
        /**
         * Throws when the text is not a JSON object or has no integer count.
         */
        @JvmStatic
        fun parse(json: String): Count = Count(JSONObject(json).getInt("count"))
    }
}

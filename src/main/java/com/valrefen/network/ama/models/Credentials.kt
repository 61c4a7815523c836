package com.valrefen.network.ama.models

import org.json.JSONObject

/**
 * Device credentials issued by the AMA server on activation, sent as basic authentication.
 */
data class Credentials(val registrationId: String, val passwordKey: String) {

    /**
     * Uses the same keys that parse reads, so the output parses back to equal credentials.
     */
    fun toJsonString(): String =
        JSONObject().put(REGISTRATION_ID, registrationId).put(PASSWORD_KEY, passwordKey).toString()

    companion object {
        private const val REGISTRATION_ID = "registrationId"
        private const val PASSWORD_KEY = "passwordKey"

        /** Returns null when either value is missing or empty. */
        @JvmStatic
        fun parse(json: String): Credentials? {
            // Throws on text that is not a JSON object.
            val obj = JSONObject(json)
            // optString gives an empty string for a missing key, so the check below rejects
            // missing and empty values alike.
            val registrationId = obj.optString(REGISTRATION_ID)
            val passwordKey = obj.optString(PASSWORD_KEY)
            if (registrationId.isEmpty() || passwordKey.isEmpty()) return null
            return Credentials(registrationId, passwordKey)
        }
    }
}

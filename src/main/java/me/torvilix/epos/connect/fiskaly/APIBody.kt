package me.torvilix.epos.connect.fiskaly

/**
 * Single shared instance whose mutable fields are readable and writable from anywhere in the
 * process.
 */
object APIBody {
    var api_key: String = ""
    var api_secret: String = ""
    var tss_id: String = ""
    var client_id: String = ""

    /**
     * These three start as null until something assigns them.
     */
    var SESSION_ID: String? = null
    var auth: String? = null
    var qrcode: String? = null
}

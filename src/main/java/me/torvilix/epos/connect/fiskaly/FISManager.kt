/*
 * Drives a fiskaly signing-service setup and transaction flow from the app. Each public function
 * launches a coroutine on GlobalScope and returns at once, so results reach the user only through
 * UIManager messages and log lines. State is shared through APIBody: the auth token is fetched
 * lazily and cached, and tss_id is set by createTSS and read by the client, PIN and init calls.
 * Those calls therefore address whichever TSS createTSS last stored.
 */
package me.torvilix.epos.connect.fiskaly

import android.util.Log
import java.text.DecimalFormat
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.client.register.AdminPUK
import me.torvilix.epos.connect.fiskaly.data.client.register.EMPTYBODY
import me.torvilix.epos.connect.fiskaly.data.client.register.PIN
import me.torvilix.epos.connect.fiskaly.data.client.register.SN
import me.torvilix.epos.connect.fiskaly.data.client.register.TSSState
import me.torvilix.epos.data.Order
import me.torvilix.epos.ePOSApplication
import me.torvilix.epos.ui.UIManager

object FISManager {
    /**
     * Tag used for every Log.e call in this object.
     */
    const val TAG = "FISKALY";
    /**
     * Returns the fixed string "OKOK" as soon as FISManagerTxClosure is launched, before it runs,
     * so the value does not report the transaction outcome.
     */
    fun tx(order: Order): String {
        GlobalScope.launch(block = FISManagerTxClosure(order))
        return "OKOK"
    }

    fun createClient() {
        GlobalScope.launch {
            try {
                // Authenticates only when no token is cached. A failure resets auth to null, so
                // the check below ends the coroutine instead of throwing.
                if (APIBody.auth == null) {
                    try {
                        val authResponse = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key, APIBody.api_secret))
                        APIBody.auth = authResponse.access_token
                    } catch (e: Exception) {
                        APIBody.auth = null
                    }
                }
                try {
                    // An authAdmin failure is only logged, and client creation is still attempted.
                    FISAPIHelper.apiService.authAdmin(APIBody.tss_id, PIN())
                } catch (e: Exception) {
                    Log.e(TAG, "auth error " + e.message)
                }
                Log.e(TAG, "auth code " + (if (APIBody.auth == null) "null" else "***"))
                // Leaves the coroutine without any UI message.
                if (APIBody.auth == null) return@launch
                // Three requests, each using a fresh random UUID as the serial, and the responses
                // are not read. Any failed request jumps to the outer catch, which skips the
                // remaining iterations and the success message.
                for (i in 1..3) {
                    val sn = UUID.randomUUID().toString()
                    val client = FISAPIHelper.apiService.createClient(APIBody.tss_id, sn, SN())
                }
                UIManager.showMessageInUI(ePOSApplication.currentActivity, "Success", "10 New Clients Registered")
            } catch (e: Exception) {
                UIManager.showMessageOnUI("Create client Failed!", true, true)
            }
        }
    }

    fun createTSS() {
        GlobalScope.launch {
            try {
                if (APIBody.auth == null) {
                    try {
                        val authResponse = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key, APIBody.api_secret))
                        APIBody.auth = authResponse.access_token
                    } catch (e: Exception) {
                        APIBody.auth = null
                    }
                }
                Log.e(TAG, "auth code " + (if (APIBody.auth == null) "null" else "***"))
                if (APIBody.auth == null) return@launch
                // A fresh random UUID is generated for each call, so every call asks for a new
                // TSS; the TSS calls that follow (init, PIN, clients) address the new one.
                val sn = UUID.randomUUID().toString()
                val tss = FISAPIHelper.apiService.createTSS(sn, EMPTYBODY())
                // tss_id changes only after createTSS returns without an exception.
                APIBody.tss_id = sn
            } catch (e: Exception) {
                UIManager.showMessageOnUI("Create tss Failed!", true, true)
            }
        }
    }

    fun initTSS() {
        // The work is delegated to FISManagerInitTSSClosure, which runs in its own coroutine.
        GlobalScope.launch(block = FISManagerInitTSSClosure())
    }

    fun changePIN() {
        GlobalScope.launch {
            try {
                if (APIBody.auth == null) {
                    try {
                        val authResponse = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key, APIBody.api_secret))
                        APIBody.auth = authResponse.access_token
                    } catch (e: Exception) {
                        APIBody.auth = null
                    }
                }
                Log.e(TAG, "auth code " + (if (APIBody.auth == null) "null" else "***"))
                if (APIBody.auth == null) return@launch
                // initTSS runs before changePIN in the same coroutine. If it throws, changePIN is
                // skipped and the failure message is shown.
                val state = FISAPIHelper.apiService.initTSS(APIBody.tss_id, TSSState())
                val pin = FISAPIHelper.apiService.changePIN(APIBody.tss_id, AdminPUK())
            } catch (e: Exception) {
                UIManager.showMessageOnUI("change PIN Failed!", true, true)
            }
        }
    }

    fun listClient() {
        GlobalScope.launch(block = FISManagerListClientClosure())
    }
    /**
     * Formats with at most two decimals and drops trailing zeros, so 2.50 gives "2.5" and 3.0
     * gives "3".
     */
    val DF = DecimalFormat("#.##");

}

/*
 * Suspending callback that makes sure APIBody holds an access token, logging in with the stored
 * key and secret only when none is cached, and then sends initTSS for APIBody.tss_id with a fresh
 * TSSState.
 */
package me.torvilix.epos.connect.fiskaly

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.connect.fiskaly.data.client.register.TSSState
import me.torvilix.epos.ui.UIManager

internal class FISManagerInitTSSClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try{
            // authenticate first when no access token is cached
            if(APIBody.auth == null){
                try {
                    val auth = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key, APIBody.api_secret))
                    APIBody.auth = auth.access_token
                }catch (ex: Exception){
                    // A failed login leaves auth null, so the check below ends the call without a
                    // TSS request.
                    APIBody.auth = null
                }
            }
            // Logs only whether a token exists, never its value.
            Log.e("FISKALY", "auth code "+(if (APIBody.auth == null) "null" else "***"))
            if(APIBody.auth == null){
                return
            }
            FISAPIHelper.apiService.initTSS(APIBody.tss_id, TSSState())
        }catch (ex: java.lang.Exception){
            // Any error from the initTSS request is shown to the user as a UI message.
            UIManager.showMessageOnUI("change PIN Failed!", true, true)
        }
    }
}

/*
 * Suspending callback that reuses or obtains the access token cached in APIBody, fetches the
 * clients of APIBody.tss_id, numbers them and shows them in a selection dialog on
 * SettingsActivity. The chosen client's id is then stored in settings and in APIBody.client_id.
 */
package me.torvilix.epos.connect.fiskaly

import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.fiskaly.data.ApiKey
import me.torvilix.epos.ui.UIManager
import me.torvilix.epos.ui.activity.SettingsActivity
import me.torvilix.epos.utils.SettingsUtils

internal class FISManagerListClientClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try{
            // authenticate first when no access token is cached
            if(APIBody.auth == null){
                try {
                    val auth = FISAPIHelper.apiAuthService.authenticate(ApiKey(APIBody.api_key, APIBody.api_secret))
                    APIBody.auth = auth.access_token
                }catch (ex: Exception){
                    Log.e("FISKALY", "auth error "+ex.message)
                    APIBody.auth = null
                }
            }
            Log.e("FISKALY", "auth code "+(if (APIBody.auth == null) "null" else "***"))
            if(APIBody.auth == null){
                // Without a token the client list is not requested and no dialog appears.
                return
            }
            val res  = FISAPIHelper.apiService.listClient(APIBody.tss_id)
            // Numbers the clients from 1 in list order, so three clients get idx 1, 2 and 3, while
            // which in the callback stays the 0-based list position.
            var i = 1
            for(x in res.data){
                x.idx = i
                i++
            }
            UIManager.showItems(SettingsActivity.instance, "Select", res.data, MaterialDialog.ListCallback { dialog, itemView, which, text ->
                dialog.dismiss()
                // The same id goes to settings under FISKALYCLIENT and to APIBody.client_id.
                SettingsUtils.setValue("FISKALYCLIENT", res.data.get(which).get_id());
                APIBody.client_id = res.data.get(which).get_id() // the client that signs the sales
            })
        }catch (ex: Exception){
            // Errors from listing or showing the dialog are only logged, and the user sees no
            // message.
            Log.e("FISFIS", "tx error "+ex.message)
        }
    }
}

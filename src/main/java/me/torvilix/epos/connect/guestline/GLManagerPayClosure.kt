/*
 * Fetches the pay codes and shows them in a list titled "Pay Codes". It follows the same steps as
 * the posting closure: set RestBody.SESSION_ID, call the API, and throw the result description
 * when the code is not "0". Failures are shown as an alert, and the progress text is always
 * hidden.
 */
package me.torvilix.epos.connect.guestline

import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.guestlinekt.GLAPIHelper
import me.torvilix.epos.ui.UIManager

internal class GLManagerPayClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            UIManager.showProgressTextInUI()
            RestBody.SESSION_ID = GLManager.getSessionID()
            val guestlineRes = GLAPIHelper.apiService.payment(GLManager.customHeaders, RestBody.getPayListBody())
            if (!guestlineRes.respbody.resp.result.code.equals("0")) {
                throw Exception(guestlineRes.respbody.resp.result.description)
            }
            UIManager.showItems("Pay Codes", guestlineRes.respbody.resp.itemlist.PayCodes)
        } catch (anyE : Exception) {
            UIManager.alertUI(anyE.message, 12000)
        } finally {
            UIManager.hideProgressTextInUI()
        }
    }
}

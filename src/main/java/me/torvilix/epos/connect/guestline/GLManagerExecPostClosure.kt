/*
 * Posts a chosen guest's order to their room as a suspend closure. It refreshes the session id,
 * sends the built order, and treats any result code other than "0" as an error. Only after a
 * successful post is the sale handed to finishSale on the UI thread. The progress text is hidden
 * in every outcome.
 */
package me.torvilix.epos.connect.guestline

import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.guestline.response.bookingsearch.Guest
import me.torvilix.epos.connect.guestline.response.bookingsearch.Reservation
import me.torvilix.epos.connect.guestlinekt.GLAPIHelper
import me.torvilix.epos.ui.UIManager

internal class GLManagerExecPostClosure(
    private val r: Reservation,
    private val guest: Guest
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            UIManager.showProgressTextInUI()
            // RestBody.SESSION_ID is shared static state, so it is reset from GLManager before
            // each request.
            RestBody.SESSION_ID = GLManager.getSessionID()
            val guestlineRes = GLAPIHelper.apiService.postToRoom(GLManager.customHeaders, GuestLineManager.getInstance().buildOrder(r, guest, GLManager.getAnalCode()))
            if (!guestlineRes.respbody.resp.result.code.equals("0")) {
                throw Exception(guestlineRes.respbody.resp.result.description)
            }
            // the sale is saved by an AsyncTask, which starts on the main thread
            UIManager.runUI { GuestLineManager.getInstance().finishSale(r, guest) }
        } catch (anyE : Exception) {
            // The server's description from a failed result becomes the alert text here.
            UIManager.alertUI(anyE.message, 12000)
        } finally {
            UIManager.hideProgressTextInUI()
        }
    }
}

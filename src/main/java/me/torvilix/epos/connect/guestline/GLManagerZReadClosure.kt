/*
 * Shows progress and copies a fresh session id into RestBody. GLManagerZReadClosure1x1 then fills
 * the Z read body, which is posted, and GuestLineManager.zDone runs only when the result code is
 * "0". Any exception becomes an alert, and the progress text is hidden in every case.
 */
package me.torvilix.epos.connect.guestline

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import me.torvilix.epos.connect.guestlinekt.GLAPIHelper
import me.torvilix.epos.ui.UIManager

/**
 * Posts the day's Z read (built by GLManagerZReadClosure1x1 after a fresh login) and marks the
 * orders as sent when the service answers with code "0".
 */
internal class GLManagerZReadClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            UIManager.showProgressTextInUI()
            // Set before the nested closure runs, so every body it builds carries this session.
            RestBody.SESSION_ID = GLManager.getSessionID()
            // The nested closure hands its body back through this holder; a null or empty value
            // stops the run before anything is posted.
            val xml = AtomicReference<String?>()
            GLManagerZReadClosure1x1(xml).invoke(scope)
            val body = xml.get()
            if (body.isNullOrEmpty()) throw Exception("Z Read Failed")
            val res = GLAPIHelper.apiService.zRead(GLManager.customHeaders, body)
            // Any code other than "0" is thrown with the service's description as the alert text,
            // so zDone is skipped.
            if (res.respbody.resp.result.code != "0") {
                throw Exception(res.respbody.resp.result.description)
            }
            GuestLineManager.getInstance().zDone()
            UIManager.alertUI("Z Read Posted", 5000)
        } catch (anyE: Exception) {
            // Errors stay on screen for 12 seconds, against 5 for success.
            UIManager.alertUI(anyE.message, 12000)
        } finally {
            UIManager.hideProgressTextInUI()
        }
    }
}

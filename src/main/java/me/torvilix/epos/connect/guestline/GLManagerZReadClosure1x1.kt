/*
 * Builds the Z-read from GLManager's anal code and pay code and stores it in the shared
 * AtomicReference, where the caller reads it once the closure has run.
 */
package me.torvilix.epos.connect.guestline

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class GLManagerZReadClosure1x1(
    private val xml: AtomicReference<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val manager = GuestLineManager.getInstance()
        val analCode = GLManager.getAnalCode()
        val bookedByPayCode = GLManager.getPayCode()
        xml.set(manager.buildZRead(analCode, bookedByPayCode))
    }
}

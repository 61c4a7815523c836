/*
 * Neutral-button listener for the LED pairing dialog in showPairingDialog. Pressing it asks the
 * confirmation callback to play the LED sequence again, and the dialog stays open.
 */
package com.valrefen.rua.conn

import com.valnetia.roamreaderunifiedapi.view.PairingLedView
import android.content.DialogInterface
import android.view.View
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback
import java.util.concurrent.atomic.AtomicReference

internal class RuaConnectionManagerShowPairingDialogInlinedApplyLambda1(
    private val pairingLedView: AtomicReference<PairingLedView?>,
    private val ledPairingConfirmationCallback: LedPairingConfirmationCallback,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ledPairingConfirmationCallback.restartLedPairingSequence()
    }
}

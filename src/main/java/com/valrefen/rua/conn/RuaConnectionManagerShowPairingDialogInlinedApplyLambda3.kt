/*
 * Negative-button listener for the LED pairing dialog. It cancels the LED pairing confirmation
 * through the callback when the user rejects the sequence.
 */
package com.valrefen.rua.conn

import com.valnetia.roamreaderunifiedapi.view.PairingLedView
import android.content.DialogInterface
import android.view.View
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback
import java.util.concurrent.atomic.AtomicReference

internal class RuaConnectionManagerShowPairingDialogInlinedApplyLambda3(
    private val pairingLedView: AtomicReference<PairingLedView?>,
    private val ledPairingConfirmationCallback: LedPairingConfirmationCallback,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ledPairingConfirmationCallback.cancel()
    }
}

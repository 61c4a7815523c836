/*
 * Positive-button listener for the LED pairing dialog. It tells the confirmation callback that the
 * user saw a matching LED sequence on the reader.
 */
package com.valrefen.rua.conn

import com.valnetia.roamreaderunifiedapi.view.PairingLedView
import android.content.DialogInterface
import android.view.View
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback
import java.util.concurrent.atomic.AtomicReference

internal class RuaConnectionManagerShowPairingDialogInlinedApplyLambda2(
    private val pairingLedView: AtomicReference<PairingLedView?>,
    private val ledPairingConfirmationCallback: LedPairingConfirmationCallback,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ledPairingConfirmationCallback.confirm()
    }
}

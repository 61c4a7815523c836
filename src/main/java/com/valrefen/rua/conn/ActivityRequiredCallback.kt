package com.valrefen.rua.conn

import android.app.Activity

/**
 * Used to supply an activity to a certain method that needs one.
 */
fun interface ActivityRequiredCallback {
    fun getActivity(): Activity?
}

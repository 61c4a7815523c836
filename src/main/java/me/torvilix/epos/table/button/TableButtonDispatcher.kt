/*
 * Singleton object offering one entry point that receives a tapped View.
 */
package me.torvilix.epos.table.button

import android.view.View

object TableButtonDispatcher {
    fun handleButton(button: View) {
    }
}

package me.torvilix.epos.utils

import android.content.Context

class StatusBarMan {
    companion object {
        fun disableStatusBar(context: Context, disabled: Boolean) {

            // Holds the status bar service object that the reflected disable method is invoked on.
            val service = context.getSystemService("statusbar")

            try {
                // StatusBarManager is hidden API, so it is reached through reflection
                val statusbarManager = Class.forName("android.app.StatusBarManager")

                // Looks up disable(int) on the hidden class; any failure here or in invoke is
                // swallowed below.
                val methodDisable = statusbarManager.getMethod("disable", Int::class.java)
                methodDisable.isAccessible = true

                if (disabled) {
                    // This mask sets every flag bit in the upper half together, so one call
                    // disables all status bar features.
                    val flagDisable = 0x07FF0000
                    methodDisable.invoke(service, flagDisable)
                } else {
                    // Passing zero clears all disable flags and restores the status bar.
                    methodDisable.invoke(service, 0)
                }

            } catch (e : Exception) {
                // status bar control is not available on this device
            }
        }
    }

}

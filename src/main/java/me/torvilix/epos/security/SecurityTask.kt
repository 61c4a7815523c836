/*
 * Switches to the main dispatcher and opens SecManager's login-code dialog, passing false.
 */
package me.torvilix.epos.security

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.torvilix.epos.ui.SecManager

suspend fun checkSecurity(time: Long) = withContext(Dispatchers.Main) {
   SecManager.getInstance().showCheckLoginCodeDialog(false);
}

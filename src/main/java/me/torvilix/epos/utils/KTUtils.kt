/*
 * Writes text to a log file under /sdcard/ktlog and silently ignores any exception.
 */
package me.torvilix.epos.utils

import java.io.File

fun logResult(content:String){
    try {
        val file = File("/sdcard/ktlog/")
        if (! file.exists()){
            file.mkdir()
        }
        // The file is named by the current millisecond, so calls in the same millisecond append to
        // one file.
        val f = File("/sdcard/ktlog/"+System.currentTimeMillis()+".log")
        f.appendText(content)
    } catch ( e : Exception ) {

    }

}

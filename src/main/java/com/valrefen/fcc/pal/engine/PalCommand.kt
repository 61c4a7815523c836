package com.valrefen.fcc.pal.engine

import android.net.Uri
import com.valrefen.fcc.pal.PalFileHelper.PalFile

/**
 * The four device-check commands are singletons, so options, manifestFileName, lineNumber and
 * rawText set on one instance are shared by every use of that object.
 */
sealed class PalCommand {
    // Device validation commands
    object BeginDeviceCheck : PalCommand()
    object EndDeviceCheck : PalCommand()
    object AllowDevice : PalCommand()
    object RejectDevice : PalCommand()

    // File manipulation commands
    data class WriteEmvConfigs(
        val contactEmv: PalFile,
        val clessEmv: PalFile,
        val activationMethod: PalCommandActivationMethod
    ) : PalCommand()
    /**
     * isFirmware is a plain flag here; targetFileName is kept separate from the source file's
     * name.
     */
    data class FileWrite(
        val sourceFile: PalFile,
        val targetFileName: String,
        val isFirmware: Boolean,
        val activationMethod: PalCommandActivationMethod
    ) : PalCommand()
    object Apply : PalCommand()

    // Config
    data class Config(val key: String, val inputValue: String, val activationMethod: PalCommandActivationMethod) : PalCommand()

    // Nop
    object Nop : PalCommand()

    // Options supplied for this command
    var options: PalCommandOptions = PalCommandOptions.NONE

    // Manifest file this command came from
    var manifestFileName: Uri? = null

    // The line number in the manifest that this command represents
    var lineNumber: Int? = null

    // Raw text received during parsing
    var rawText: String? = null
}

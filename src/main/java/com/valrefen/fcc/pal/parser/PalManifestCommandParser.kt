/*
 * Turns one text line of a PAL manifest into a PalCommand. parseCommandLine tokenizes and lexes
 * the line into positional arguments and options, and chooses the command from the first argument.
 * For file-related commands it resolves the named files against the entries of the PAL ZIP.
 * Options are converted with PalCommandOptions.fromDict and attached to each command built.
 * Malformed lines raise IllegalArgumentException, and a file named by IFILE, OFILE, RFILE or
 * FIRMWARE that is absent from the ZIP raises FileNotFoundException.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalFileHelper
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.engine.PalCommandActivationMethod
import com.valrefen.fcc.pal.engine.PalCommandOptions
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

internal object PalManifestCommandParser {
    /**
     * Fixed names looked up inside the folder given to DEVPKG.
     */
    private const val EMV_CONTACT_FILENAME = "EMVCONTACT.XML"
    private const val EMV_CLESS_FILENAME = "EMVCLESS.XML"

    /**
     * Command keywords, compared against the upper-cased first argument.
     */
    private const val META_ALLOW_DEVICE_COMMAND = "ALLOW-DEVICE"
    private const val META_BEGIN_DEVICE_CHECK_COMMAND = "BEGIN-DEVICE-CHECK"
    private const val META_NOP_COMMAND = "NOP"
    private const val META_REJECT_DEVICE_COMMAND = "REJECT-DEVICE"
    private const val META_APPLY_COMMAND = "APPLY"
    private const val META_IFILE_COMMAND = "IFILE"
    private const val META_OFILE_COMMAND = "OFILE"
    private const val META_RFILE_COMMAND = "RFILE"
    private const val META_FIRMWARE_COMMAND = "FIRMWARE"
    private const val META_END_DEVICE_CHECK_COMMAND = "END-DEVICE-CHECK"
    private const val META_CONFIG_COMMAND = "CONFIG"
    private const val META_DEV_PACKAGE_COMMAND = "DEVPKG"

    /**
     * Parse a PAL Command line.
     * This can be IFILE, NOP, APPLY, etc...
     *
     * @param str The PAL Command line.
     * @param palFileList The PAL Files in the PAL ZIP file.
     * @return the PAL Command.
     */
    @Throws(FileNotFoundException::class)
    fun parseCommandLine(str: String, palFileList: List<PalFileHelper.PalFile>): PalCommand {
        // Tokenize the line, then split the tokens into arguments and options.
        val tokenized = PalParserCommandUtil.lex(PalParserCommandUtil.tokenize(str))
        val args = tokenized.arguments
        val opts = tokenized.options
        val numArgs = args.size
        // A line that holds only options, or nothing after lexing, has no command name.
        if (numArgs <= 0) {
            throw IllegalArgumentException("No command available")
        }
        val cmdVal = args[0]
        // Upper-casing with Locale.ROOT makes keywords case-insensitive without locale-specific
        // mappings such as the Turkish dotless i, so "ifile" and "IFILE" select the same branch.
        return when (cmdVal.toUpperCase(Locale.ROOT)) {
            META_ALLOW_DEVICE_COMMAND -> {
                val cmd = PalCommand.AllowDevice
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_BEGIN_DEVICE_CHECK_COMMAND -> {
                val cmd = PalCommand.BeginDeviceCheck
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_NOP_COMMAND -> {
                val cmd = PalCommand.Nop
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_REJECT_DEVICE_COMMAND -> {
                val cmd = PalCommand.RejectDevice
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_APPLY_COMMAND -> {
                val cmd = PalCommand.Apply
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            // IFILE, OFILE, RFILE and FIRMWARE all use buildFileCommand and differ only in
            // activation method and the firmware flag.
            META_IFILE_COMMAND -> {
                val cmd = buildFileCommand(args, isFirmwareUpdate = false, activation = PalCommandActivationMethod.NONE, palFileList = palFileList)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_OFILE_COMMAND -> {
                val cmd = buildFileCommand(args, isFirmwareUpdate = false, activation = PalCommandActivationMethod.CYCLEOFFLINE, palFileList = palFileList)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_RFILE_COMMAND -> {
                val cmd = buildFileCommand(args, isFirmwareUpdate = false, activation = PalCommandActivationMethod.REBOOT, palFileList = palFileList)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_FIRMWARE_COMMAND -> {
                val cmd = buildFileCommand(args, isFirmwareUpdate = true, activation = PalCommandActivationMethod.NONE, palFileList = palFileList)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_END_DEVICE_CHECK_COMMAND -> {
                val cmd = PalCommand.EndDeviceCheck
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_CONFIG_COMMAND -> {
                val cmd = buildConfigCommand(args)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            META_DEV_PACKAGE_COMMAND -> {
                val cmd = buildPackageCommand(args, palFileList)
                cmd.options = PalCommandOptions.fromDict(opts)
                cmd
            }
            else -> {
                // Unknown keywords are reported with the casing they had in the line.
                throw IllegalArgumentException("Command Invalid: $cmdVal")
            }
        }
    }

    /**
     * DEVPKG takes a folder argument and pairs that folder's EMVCONTACT.XML and EMVCLESS.XML into
     * one WriteEmvConfigs command.
     */
    private fun buildPackageCommand(list: List<String>, palFileList: List<PalFileHelper.PalFile>): PalCommand {
        if (list.size < 2) {
            throw IllegalArgumentException("File write command must supply a file")
        }
        val folderName = list[1]
        // With folder "./emv", these become "emv/EMVCONTACT.XML" and "emv/EMVCLESS.XML".
        val emvContactFilename = relativeFolder(folderName, EMV_CONTACT_FILENAME)
        val emvCLessFilename = relativeFolder(folderName, EMV_CLESS_FILENAME)

        //find the matching files
        val emvContactFileList = ArrayList<PalFileHelper.PalFile>()
        // Matching ignores case, so an entry named emv/emvcontact.xml also qualifies.
        palFileList.forEach {palFile ->
            if (palFile.fileName.equals(emvContactFilename, true)) {
                emvContactFileList.add(palFile)
            }
        }
        val emvCLessFileList = ArrayList<PalFileHelper.PalFile>()
        palFileList.forEach {palFile ->
            if (palFile.fileName.equals(emvCLessFilename, true)) {
                emvCLessFileList.add(palFile)
            }
        }

        // The first match of each file is used, and if either list is empty, indexing it throws
        // IndexOutOfBoundsException.
        return PalCommand.WriteEmvConfigs(emvContactFileList[0], emvCLessFileList[0], PalCommandActivationMethod.NONE)
    }

    /**
     * Joins a folder argument and a file name into the path form compared with ZIP entry names.
     * "." yields the bare file name, a leading "./" is removed, and any other path is joined with
     * a slash, so "cfg" plus "A.XML" gives "cfg/A.XML".
     */
    fun relativeFolder(path: String, filename: String): String {
        return when {
            path == "." -> {
                filename
            }
            path.startsWith("./") -> {
                path.substring(2) + "/" + filename
            }
            path.startsWith("..") -> {
                throw IllegalArgumentException("PAL paths cannot use a parent directory.")
            }
            else -> {
                "$path/$filename"
            }
        }
    }

    /**
     * CONFIG needs two values after the keyword. Both are passed through unchanged, and this
     * builder always gives the command CYCLEOFFLINE activation.
     */
    private fun buildConfigCommand(list: List<String>): PalCommand {
        if (list.size < 3) {
            throw IllegalArgumentException("Invalid config: $list")
        }
        return PalCommand.Config(list[1], list[2], PalCommandActivationMethod.CYCLEOFFLINE)
    }

    /**
     * Finds the ZIP entry whose name equals the first argument, ignoring case, and pairs it with a
     * target name. The target is the optional second argument, or else the last segment of the
     * source path, so "IFILE fw/app.bin" targets "app.bin" while "IFILE fw/app.bin dest.bin"
     * targets "dest.bin". If several entries match, the first in palFileList is used.
     */
    @Throws(FileNotFoundException::class)
    private fun buildFileCommand(list: List<String>, isFirmwareUpdate: Boolean, activation: PalCommandActivationMethod, palFileList: List<PalFileHelper.PalFile>): PalCommand {
        if (list.size < 2) {
            throw IllegalArgumentException("File write command must supply a file")
        }
        val filename = list[1]
        //find the matching files
        val fileList = ArrayList<PalFileHelper.PalFile>()
        palFileList.forEach {palFile ->
            if (palFile.fileName.equals(filename, true)) {
                fileList.add(palFile)
            }
        }

        // Checking here gives a descriptive FileNotFoundException that names the missing file.
        if (fileList.isEmpty()) {
            throw FileNotFoundException("File $filename was not found in the ZIP file. Please confirm the package format and contents.")
        }

        val targetFilename = when {
            list.size >= 3 -> {
                list[2]
            }
            else -> {
                File(filename).name
            }
        }

        return PalCommand.FileWrite(fileList[0], targetFilename, isFirmwareUpdate, activation)
    }
}

package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.PalVerifyDat
import com.valrefen.fcc.pal.engine.PalVerifyCommand
import com.valrefen.logger.Logger
import java.util.Locale

/**
 * Reads a verify.dat: "KEY=value" header lines as in manifest.dat (NAME, VERSION, ...), then one
 * verify command a line (verifyconfig, verifyversion, verifyfile). Blank lines and lines starting
 * with '#' are skipped. The result is stored on the manifest as its verifyData.
 */
internal object PalVerifyDatParser {

    fun parse(lines: List<String>, manifest: PalManifest, logger: Logger?): PalVerifyDat {
        val data: HashMap<String, Any> = HashMap()
        val commands = ArrayList<PalVerifyCommand>()
        var inHeader = true
        lines.forEachIndexed { lineNumber, line ->
            val trimmedLine = line.trim()
            if (trimmedLine.isEmpty() || trimmedLine[0] == '#') return@forEachIndexed
            if (inHeader) {
                var index = trimmedLine.indexOf(" ")
                if (index < 0) index = trimmedLine.length
                val index2 = trimmedLine.indexOf("=")
                if (index2 in 0..<index) {
                    PalManifestHeaderParser.parseHeaderLine(
                        trimmedLine.substring(0, index2).trim().uppercase(Locale.ROOT),
                        trimmedLine.substring(index2 + 1).trim(),
                        data, lineNumber, logger
                    )
                    return@forEachIndexed
                }
                inHeader = false
                if (trimmedLine.uppercase(Locale.ROOT) == "ENDHEADER") return@forEachIndexed
            }
            commands.add(PalVerifyCommand.parseCommand(trimmedLine))
        }
        val verifyDat = PalVerifyDat.fromParsed(manifest, data, commands)
        manifest.verifyData = verifyDat
        return verifyDat
    }
}

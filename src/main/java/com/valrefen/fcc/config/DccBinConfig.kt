package com.valrefen.fcc.config

import com.valrefen.logger.Logger
import com.valrefen.poilib.dcc.DccBinChecker
import com.valrefen.poilib.dcc.FexcoBinFileParser

/**
 * The DCC BIN range file (one BIN a line after a header line), kept as DccBinRange.txt. There is
 * no bundled default: without the file, get() is null and DCC is not offered.
 */
internal class DccBinConfig(
    private val atomicFileManager: AtomicConfigFileManager,
    private val log: Logger,
    type: FccConfigType
) : AbstractFileBasedFccConfigImpl<DccBinChecker>(
    atomicFileManager,
    type,
    DccBinChecker::class.java.simpleName, log
) {
    override fun convert(file: java.io.File): DccBinChecker? = FexcoBinFileParser.parse(file, log)

    override fun get(): DccBinChecker? = value ?: run {
        val file = atomicFileManager.getFile(configType)
        if (atomicFileManager.exists(configType) && atomicFileManager.getBytes(configType) != null) {
            FexcoBinFileParser.parse(file, log)?.also { value = it }
        } else {
            null
        }
    }
}

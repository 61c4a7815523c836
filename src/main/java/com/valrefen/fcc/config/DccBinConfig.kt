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

    /**
     * getBytes also recovers a finished temp file left by an interrupted swap.
     */
    override fun get(): DccBinChecker? = value ?: atomicFileManager.getBytes(configType)?.let {
        FexcoBinFileParser.parse(atomicFileManager.getFile(configType), log)?.also { value = it }
    }
}

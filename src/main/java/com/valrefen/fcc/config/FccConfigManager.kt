/*
 * Builds one typed config object per stored config kind, all sharing a single
 * AtomicConfigFileManager so they read and write through the same file store. XML configs load
 * lazily and cache in memory, and the receipt, offline and general configs fall back to a
 * generated default when nothing can be read. When a new file is swapped in for a type, the
 * matching config's cache is dropped so its next get() reads the new contents.
 */
package com.valrefen.fcc.config

import android.content.Context
import com.valrefen.binmap.BinMap
import com.valrefen.fcc.FccGeneralConfig
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.saf.OfflineConfig
import com.valrefen.poilib.dcc.DccBinChecker
import java.io.File

class FccConfigManager(
    context: Context,
    internal val log: Logger,
    val localPath: String = ""
) {
    private val atomicFileManager = AtomicConfigFileManager(context.applicationContext, localPath)
    /**
     * Every XML config below shares this serializer, so all of them serialize the same way and
     * write through the same file manager.
     */
    private val serializer = XmlConfigSerializer(atomicFileManager, log)
    val freewayConfig: FccConfig<FreewayConfig> = XmlConfig(atomicFileManager, serializer, FccConfigType.FREEWAY, FreewayConfig::class.java, log)
    val binMapConfig: FileBasedFccConfig<BinMap> = BinMapConfig(atomicFileManager, log)
    val receiptConfig: FccConfig<ReceiptConfig> = XmlConfigWithDefault(atomicFileManager, serializer, FccConfigType.RECEIPT, ReceiptConfig::class.java, log, ::ReceiptConfig)
    val offlineConfig: FccConfig<OfflineConfig> = XmlConfigWithDefault(atomicFileManager, serializer, FccConfigType.OFFLINE, OfflineConfig::class.java, log, ::OfflineConfig)
    val fccGeneralConfig: FccConfig<FccGeneralConfig> = XmlConfigWithDefault(atomicFileManager, serializer, FccConfigType.FCC_GENERAL, FccGeneralConfig::class.java, log, ::FccGeneralConfig)
    val dccBinCheckerConfig: FileBasedFccConfig<DccBinChecker> = DccBinConfig(atomicFileManager, log, FccConfigType.DCC_BIN_RANGE)

    /**
     * Each call returns a new instance that this manager does not keep, so it cannot clear that
     * instance's cache. Every such instance uses the CUSTOM type, so separate custom configs read
     * and write the same file.
     */
    fun <T: Any> createCustomConfig(classType: Class<T>, generateDefault: () -> T): FccConfig<T> {
        return XmlConfigWithDefault(atomicFileManager, serializer, FccConfigType.CUSTOM, classType, log, generateDefault)
    }

    fun swapConfig(type: FccConfigType, file: File) {
        atomicFileManager.swapConfig(type, file)
        // Without this clearing, an XmlConfig would keep returning the value it cached before the
        // swap.
        when (type) {
            FccConfigType.BIN_DATA -> binMapConfig.clearCachedValues()
            FccConfigType.FREEWAY -> freewayConfig.clearCachedValues()
            FccConfigType.RECEIPT -> receiptConfig.clearCachedValues()
            FccConfigType.OFFLINE -> offlineConfig.clearCachedValues()
            FccConfigType.FCC_GENERAL -> fccGeneralConfig.clearCachedValues()
            FccConfigType.DCC_BIN_RANGE -> dccBinCheckerConfig.clearCachedValues()
            // No CUSTOM or PAL_HISTORY instance is held here, so whoever owns one must call
            // clearCachedValues() on it.
            FccConfigType.CUSTOM -> log.d("A custom config needs to have cache values cleared manually!")
            FccConfigType.PAL_HISTORY -> log.d("PAL History needs to have cache values cleared manually!")
        }
    }
}

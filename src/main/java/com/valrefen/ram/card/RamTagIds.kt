/*
 * Collects numeric tag ids as compile-time constants, grouped by kernel and by configuration
 * scope. Ids that fit in 32 bits are declared Int, and larger ones are Long. A caller that mixes
 * the two groups must convert one side before comparing ids.
 */
package com.valrefen.ram.card

/**
 * Configuration tag ids
 */
object RamTagIds {

  // EMV tags
  const val EmvStopMessage = 57203
  const val ExtraProgressMessageFlag = 57192
  const val RestartTransactionDisplayTag = 14679818
  const val RetryConfigurationFlag = 57204
  const val ContactlessInformationOut = 57199
  const val AuthResponseCodeList = 57110
  const val OnlineProcessResult = 57145
  const val CryptogramType = 57171
  const val GenerateAcControl = 57202
  const val OnlinePinBlock = 57167
  const val OnlinePinSmid = 57166
  const val IssuerScriptTag = 57100
  const val IssuerScriptResults = 57105
  const val SignatureVerify = 57198
  const val PayPass_Track2DataForMasterCard = 40811
  const val PayWave_CustomerExclusiveData = 40828
  const val PayWave_ContactlessOfflineAvailableSpendingAmount = 40797
  const val DefaultDDOL = 57109
  const val DefaultTDOL = 57112
  const val ContactlessBrandDataLength = 14648330
  const val VisaFormFactor = 40814
  const val CardBrandId = 40813
  const val VisaReaderRiskParameterRecord = 57195
  const val UnpredictableNumberRange = 57156
  const val OverallContactlessTransactionLimit = 57189

  // PayPass tags
  const val CvmLimit = 2677178638L
  /**
   * Typed Long because 2677178637 is above Int.MAX_VALUE (2147483647), so this id cannot be held
   * in an Int.
   */
  const val TransactionLimit = 2677178637L
  const val MChipCvmRequiredCapability = 14648321
  const val MChipCvmNotRequiredCapability = 14648322
  const val MStripeCvmRequiredCapability = 14648323
  const val MStripeCvmNotRequiredCapability = 14648324
  const val PaypassDefaultUdol = 57172
  const val ContactlessFloorLimit = 2677178639L

  // PayWave tags
  const val TacDefault = 57091
  /**
   * TacOnline is 57093, after TacDenial's 57092, so the declaration order here does not follow id
   * order.
   */
  const val TacOnline = 57093
  const val TacDenial = 57092
  const val TerminalDecisionAfterGenAC = 57137

  // Expresspay kernel version tags
  const val ExpresspayKernelVersion = 14648328

  const val TornTransactionLifetime = 14648326
  const val TornTransactionCountLimit = 14648327
  const val MobileDeviceClessTransactionLimit_Config = 2677114141L

  // EMV Config tags
  const val TargetPercentage = 57096
  const val MaximumTargetPercentage = 57097
  const val ThresholdValue = 57095
  const val TransactionLimit_PayPass2 = 2677114140L
  /**
   * These contact-config ids would fit in an Int, but the L suffix makes them Long constants,
   * unlike the Int ids declared above.
   */
  const val DefaultDdol_ContactConfig = 10453284L
  const val DefaultTdol_ContactConfig = 10453285L
  const val TargetPercentage_ContactConfig = 10453287L
  const val MaximumTargetPercentage_ContactConfig = 10453286L
  const val ThresholdValue_ContactConfig = 10453291L
  const val TacDefault_ContactConfig = 10453288L
  const val TacOnline_ContactConfig = 10453290L
  const val TacDenial_ContactConfig = 10453289L
  /**
   * ClessTransactionLimit is an Int, while TransactionLimit and TransactionLimit_PayPass2 are
   * Long, so they are not interchangeable without conversion.
   */
  const val ClessTransactionLimit = 14648325
  const val TerminalConfiguration = 57149
  const val CvmOutResult = 57144
  const val TransactionTypes = 57146
  /**
   * The contactless-config TAC ids run default 2677114633, denial 2677114634, online 2677114635,
   * the same default/denial/online ordering as the PayWave TAC ids.
   */
  const val TacDefault_ClessConfig = 2677114633L
  const val TacOnline_ClessConfig = 2677114635L
  const val TacDenial_ClessConfig = 2677114634L
  const val PaypassDefaultUdol_Config = 2677114114L
  const val MChipCvmRequiredCapability_Config = 2677114149L
  const val MChipCvmNotRequiredCapability_Config = 2677114150L
  const val MStripeCvmRequiredCapability_Config = 2677114151L
  const val MStripeCvmNotRequiredCapability_Config = 2677114152L
  /**
   * Each _Config id is distinct from its unsuffixed counterpart, for example
   * TornTransactionCountLimit 14648327 versus TornTransactionCountLimit_Config 2677114209.
   */
  const val TornTransactionCountLimit_Config = 2677114209L
  const val TornTransactionLifetime_Config = 2677114213L

}

/*
 * Collects EMV tag identifiers as compile-time constants, grouped by kernel and configuration
 * scope, so callers can refer to tags by name instead of by hex. Each value is the tag's bytes
 * written as one hexadecimal number; for example, 0xDF8401 spells the three bytes DF 84 01.
 * Several names share one value, so a lookup by value cannot tell which name was used. Tags up to
 * three bytes are Int constants, while the contact and configuration tags further down are Long.
 */
package com.valrefen.rua.data

object RuaTagIds {
    /*
     * EMV tags
     */
    const val OnlinePinBlock = 0xdf4f
    const val OnlinePinSmid = 0xdf4e
    const val OnlineProcessResult = 0xdf39
    const val TerminalDecisionAfterGenAC = 0xdf31
    const val IssuerScriptResults = 0xdf11
    const val AuthResponseCodeList = 0xdf16
    const val TerminalConfiguration = 0xdf3d
    const val TransactionTypes = 0xdf3a
    const val DefaultDDOL = 0xdf15
    const val DefaultTDOL = 0xdf18
    const val UnpredictableNumberRange = 0xdf44
    /**
     * Same value as UnpredictableNumberRange above, so both names refer to a single tag.
     */
    const val AmExExpresspayUnpredictableNumberRange = 0xdf44
    const val TargetPercentage = 0xdf08
    const val MaximumTargetPercentage = 0xdf09
    const val ThresholdValue = 0xdf07
    const val TacDefault = 0xdf03
    const val TacDenial = 0xdf04
    const val TacOnline = 0xdf05
    const val CryptogramType = 0xdf53
    const val CvmOutResult = 0xdf38
    const val IssuerScriptTag = 0xdf0c
    const val ExtraProgressMessageFlag = 0xdf68
    const val GenerateAcControl = 0xdf72
    const val ContactlessInformationOut = 0xdf6f
    const val SignatureVerify = 0xdf6e
    const val VisaReaderRiskParameterRecord = 0xdf6b
    const val OverallContactlessTransactionLimit = 0xdf65
    const val EmvStopMessage = 0xdf73
    const val RetryConfigurationFlag = 0xdf74
    const val MChipCvmRequiredCapability = 0xDF8401
    const val MChipCvmNotRequiredCapability = 0xDF8402
    const val MStripeCvmRequiredCapability = 0xDF8403
    const val MStripeCvmNotRequiredCapability = 0xDF8404
    const val ReaderRiskParameterRecord = 0xDF8242
    /**
     * 0x9F6D is declared twice, here and as AmExMagStripeAppVerNum, and 0xDF8405 likewise appears
     * under two names below.
     */
    const val PayPass_MStripeAppVersionNumber = 0x9F6D
    const val AmExMagStripeAppVerNum = 0x9F6D
    const val AmExEnhancedTerminalCapabilities = 0x9F6E
    const val CUP_TerminalTransactionQualifiers = 0x9F66
    const val PayPass_ClessDeviceTansactionLimit = 0xDF8405
    const val ClessTransactionLimit = 0xDF8405
    const val ExpresspayKernelVersion = 0xDF8408
    const val ContactlessBrandDataLength = 0xDF840A
    const val KernelConfiguration = 0xDF811B
    /**
     * These four PayPass names repeat the values of the MChip and MStripe capability constants
     * above, and the torn-transaction pairs at 0xDF8406 and 0xDF8407 repeat each other too.
     */
    const val PayPass_MChipCvmCapability = 0xDF8401
    const val PayPass_MChipNoCvmCapability = 0xDF8402
    const val PayPass_MStripeCvmCapability = 0xDF8403
    const val PayPass_MStripeNoCvmCapability = 0xDF8404
    const val PayPass_MaxTornTransactionLifetime = 0xDF8406
    const val TornTransactionLifetime = 0xDF8406
    const val PayPass_MaxTornTransactionRecords = 0xDF8407
    const val TornTransactionCountLimit = 0xDF8407
    const val PayPass_Track2DataForMasterCard = 0x9F6B
    const val PayPass_MStripeDefaultUDOL = 0XDF54
    /**
     * A single-byte tag, unlike the two-byte and three-byte tags around it.
     */
    const val PayPass_Track1DataForMasterCard = 0x56
    const val Jcb_InterchangeProfile = 0xDF8421
    const val Jcb_AcquirerOptions = 0xDF8420
    const val Jcb_ContactlessOptions = 0xDF8423
    const val Jcb_ThresholdForRandomSelection = 0xDF8422
    const val Jcb_JSpeedyMode = 0xDF8424
    /**
     * The L suffix makes these constants Long even though 0x9F8124 fits in an Int, so callers
     * comparing them with the Int tags above must convert one side.
     */
    const val DefaultDdol_ContactConfig = 0x9F8124L
    const val DefaultTdol_ContactConfig = 0x9F8125L
    const val TargetPercentage_ContactConfig = 0x9F8127L
    const val MaximumTargetPercentage_ContactConfig = 0x9F8126L
    const val ThresholdValue_ContactConfig = 0x9F812BL
    const val TacDefault_ContactConfig = 0x9F8128L
    const val TacDenial_ContactConfig = 0x9F8129L
    const val TacOnline_ContactConfig = 0x9F812AL

    /**
     * These four-byte values start with 0x9F, which sets the top bit and puts them above
     * Int.MAX_VALUE (0x7FFFFFFF), so they must be Long.
     */
    const val MChipCvmRequiredCapability_Config = 0X9F918525L
    const val MChipCvmNotRequiredCapability_Config = 0X9F918526L
    const val MStripeCvmRequiredCapability_Config = 0X9F918527L
    const val MStripeCvmNotRequiredCapability_Config = 0X9F918528L
    const val TornTransactionLifetime_Config = 0X9F918565L
    const val TornTransactionCountLimit_Config = 0X9F918561L
    const val PaypassDefaultUdol_Config = 0X9F918502L

    /**
     * Contactless-configuration counterparts of the TAC tags; the tag numbers differ from the EMV
     * TacDefault, TacDenial and TacOnline values above.
     */
    const val TacDefault_ClessConfig = 0x9F918709L
    const val TacDenial_ClessConfig = 0x9F91870AL
    const val TacOnline_ClessConfig = 0x9F91870BL
    const val MobileDeviceClessTransactionLimit_Config = 0x9F91851DL
}

package com.valrefen.ram.flow

@Suppress("unused")
const val PROMPT_PREFIX = "PROMPT."

/**
 * File names used when reading and writing device configuration.
 */
const val RAMCONFIG_FILENAME = "RAMCONFIG.INI"
const val EMVCONFIG_INI_FILENAME = "EMV.INI"
const val EMVCONFIG_XML_FILENAME = "EMVCONFIG.XML"

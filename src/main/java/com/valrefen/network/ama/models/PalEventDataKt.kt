/*
 * JSON field names and the type code shared by PalEventData's writer and parser; note that
 * packagename is all lowercase in the JSON.
 */
@file:JvmName("PalEventDataKt")

package com.valrefen.network.ama.models

const val EVENT_DATA_TYPE = 1

const val EVENT_DATA_TYPE_KEY = "eventDataType"
const val FILENAME_KEY = "filename"
const val HASH_KEY = "hash"
const val IS_VALID_KEY = "isValid"
const val PACKAGE_NAME_KEY = "packagename"
const val VALIDATIONS_KEY = "validations"
const val VARIANT_KEY = "variant"
const val VERSION_KEY = "version"

/*
 * Field names for KeyValue's JSON output, visible only inside the module.
 */
@file:JvmName("KeyValueKt")

package com.valrefen.network.ama.models

internal const val KEY = "key"
internal const val VALUE = "value"

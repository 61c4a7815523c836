/*
 * Holds the length limits VersionHelper applies: 50 for library name and version strings, and 49
 * for the environment string.
 */
@file:JvmName("VersionHelperKt")

package com.valrefen.fcc

@Suppress("MemberVisibilityCanBePrivate")
internal const val MAX_ENV_LENGTH = 50 - 1

internal const val MAX_LIB_INFO_LENGTH = 50

/*
 * Timing, size and path limits and the host folder for the file states.
 */
package com.valrefen.ram.flow

internal const val SCREEN_UPDATE_MS_DELAY = 500

internal const val TOTAL_FILE_SIZE_LENGTH_BYTES = 4

internal const val MAX_PATH_LENGTH = 97

internal const val HOST_FOLDER = "/HOST/"

/*
 * Gathers validation errors and response text over several calls, skipping null or empty error
 * lists and null or blank text.
 */
package com.valrefen.fcc

import com.valrefen.network.ama.models.PalValidationError

class PalErrorData {
    private val rtBuilder: StringBuilder = StringBuilder()
    private val errors: MutableList<PalValidationError> = mutableListOf()

    /**
     * Returns the backing list itself, so errors added later also appear through it.
     */
    val validationErrors: List<PalValidationError>
        get() = errors

    val responseText: String
        get() = rtBuilder.toString()

    fun addValidationError(errors: List<PalValidationError>?) {
        if (errors.isNullOrEmpty()) {
            return
        }
        this.errors.addAll(errors)
    }

    fun addResponseText(text: String?) {
        if (text.isNullOrBlank()) {
            return
        }
        // Texts are joined with no separator.
        this.rtBuilder.append(text)
    }
}

/*
 * Defines the supported receipt formats and a Simple XML converter that reads a node's text
 * case-insensitively by upper-casing it and writes each constant by name.
 */
package com.valrefen.fcc.receipt

import java.util.Locale

import org.simpleframework.xml.convert.Convert
import org.simpleframework.xml.convert.Converter
import org.simpleframework.xml.stream.InputNode
import org.simpleframework.xml.stream.OutputNode

@Suppress("unused")
@Convert(ReceiptFormat.ReceiptFormatConverter::class)
enum class ReceiptFormat {
    US,
    CA,
    UK,
    GIFTCARD;

    /**
     * An instance method, so it needs a constant to call on; it returns US for every one.
     */
    fun getDefault()= US

    class ReceiptFormatConverter : Converter<ReceiptFormat> {
        override fun read(node: InputNode): ReceiptFormat {
            // convert all values to upper case to look up enum values
            val value = node.value.toUpperCase(Locale.ROOT)
            // Text matching no constant makes valueOf throw IllegalArgumentException.
            return valueOf(value)
        }

        override fun write(node: OutputNode, value: ReceiptFormat) {
            node.value = value.toString()
        }

    }

}

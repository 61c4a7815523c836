/*
 * Gives one receipt as a single string, a list, or ReceiptData.
 */
package com.valrefen.fcc.receipt

interface ReceiptResponseFormatter {
    fun printString() : String
    fun printList() : List<String>
    fun receiptData() : ReceiptData
}

/*
 * Transaction kinds that ReceiptUtil derives and the receipts print.
 */
package com.valrefen.fcc.receipt

enum class TransactionType {
    PURCHASE, AUTHORIZATION, RETURN
}

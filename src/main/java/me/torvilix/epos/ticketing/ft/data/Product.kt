/*
 * Holds one event's product record, with price, cost, VAT, discount and stock counters as
 * immutable fields.
 */
package me.torvilix.epos.ticketing.ft.data

data class Product (
    val id: Int,
    val event_id: Int,
    val product_id: Int,
    val price: Double,
    val cost: Double,
    val vat: Double,
    val discount: Double,
    val stock: Int,
    val available: Int,
    val used: Int,
    val valid: Int,
    val mandatory: Int,
    val product_name: String
)

/*
 * Holds one ordered product line for an event, with its price kept as text.
 */
package me.torvilix.epos.ticketing.ft.data

data class user_order_detail(
    val event_id: Int,
    val product_id: Int,
    val product_price: String,
    val quantity: Int
)

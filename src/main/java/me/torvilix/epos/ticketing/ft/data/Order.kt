/*
 * Holds an order's numeric ids, its currency string and its list of user_order_detail entries.
 */
package me.torvilix.epos.ticketing.ft.data

data class Order(
    val user_id: Int,
    val status_id: Int,
    val delivery_id: Int,
    val site_id: Int,
    val payment_method_id: Int,
    val currency: String,
    val user_order_detail: List<user_order_detail>
)

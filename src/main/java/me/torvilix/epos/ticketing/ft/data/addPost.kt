/*
 * Wraps a list of Order values in one immutable object.
 */
package me.torvilix.epos.ticketing.ft.data

data class addPost(
        val order:List<Order>
)

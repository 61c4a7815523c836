/*
 * Holds one page of Data records with the paging counters currentpage, limit and total.
 */
package me.torvilix.epos.ticketing.ft.data

data class Base(
    val `data`: List<Data>,
    val currentpage: Int,
    val limit: Int,
    val total: Int
)

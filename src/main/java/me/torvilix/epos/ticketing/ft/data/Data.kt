/*
 * Holds one record with its sales time strings, ticket settings and a list of Product entries, and
 * is the element type of Base.data.
 */
package me.torvilix.epos.ticketing.ft.data

/**
 * Date and time values stay plain Strings and flags such as featured, valid and archived stay
 * Ints, so no parsing or checking happens here.
 */
data class Data(
    val id: Int,
    val internal_id: String,
    val uuid: String,
    val name: String,
    val description: String,
    val datetime: String,
    val featured: Int,
    val discount: Double,
    val open_sales_datetime: String,
    val close_sales_datetime: String,
    val close_postage_datetime: String,
    val eticket_content: String,
    val ticket_content: String,
    val allow_eticket: Int,
    val show_date: String,
    val sales_closed_text: String,
    val max_ticket: Int,
    val valid: Int,
    val archived: Int,
    val schedule_id: Int,
    val allowed_website: Int,
    val seating_plan: Int,
    val previous_event_id: String,
    val parent_event_id: String,
    val img_path: String,
    val product: List<Product>
)

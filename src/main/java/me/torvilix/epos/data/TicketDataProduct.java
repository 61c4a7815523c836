package me.torvilix.epos.data;

/**
 * One product entry of a ticket's data (TicketData.product), read from the ticketing service's
 * JSON; nothing reads its fields yet.
 */
public class TicketDataProduct {
}

package me.torvilix.epos.data;

/**
 * The totals of an order as a whole; an order holds none until they are computed.
 */
public class Totals {
}

package me.torvilix.epos.stock;

/**
 * Posted when the quantity left of a limited item changed.
 */
public class QtyChanged {
}

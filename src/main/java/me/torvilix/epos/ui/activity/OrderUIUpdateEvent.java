package me.torvilix.epos.ui.activity;

/**
 * Posted when the current order changed and the order screen must redraw it.
 */
public class OrderUIUpdateEvent {
}

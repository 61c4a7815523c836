package me.torvilix.epos.ui.event;

/**
 * Posted when the table status changed on another terminal and the table buttons must be redrawn.
 */
public class UpdateTSUI {
}

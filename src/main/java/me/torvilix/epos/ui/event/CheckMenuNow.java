package me.torvilix.epos.ui.event;

/**
 * Posted when the server asks the terminals to check for a new menu.
 */
public class CheckMenuNow {
}

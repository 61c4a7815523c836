/*
 * Delivery order counts and activity name, filled from broadcast JSON.
 */
package me.torvilix.epos.jdelivery;

public class DeliveryInfo  {

    public int ready_order = 0;
    public int new_order = 0;
    public int in_progress_order = 0;
    public String activity = "";

    public String action;
}

/*
 * Groups an order, an employee, a payment medium, a donation discount and three further Media
 * references as public fields with no behaviour.
 */
package me.torvilix.epos.hardware.ingenico.data;

import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;

public class PostData {

    public Order order;
    public Employee employee;
    public Media media;
    public Discount donationDisc;
    public Media changeCard;
    public Media masterCard;
    public Media otherCard;

}

/*
 * Collects the Reservation entries from a booking search. Any other child elements are ignored
 * because strict is false.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BookingSearchList {
    @ElementList(type = Reservation.class)
    public List<Reservation> Reservations;

}

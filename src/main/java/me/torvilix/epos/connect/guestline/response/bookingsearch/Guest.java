/*
 * Holds one guest from a booking search, with the same optional text fields as Contact plus
 * FolioID. The r link to the owning reservation is not read from XML. It stays null until
 * Reservation.setGuests() runs, and toString uses it to add the room, contact and dates.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Guest {
    @Element(required = false)
    public String Name;
    @Element(required = false)
    public String Salutation;
    @Element(required = false)
    public String Forename;
    @Element(required = false)
    public String Surname;
    @Element(required = false)
    public String TypeOfPerson;
    @Element(required = false)
    public String Gender;
    @Element(required = false)
    public String ProfileRef;
    @Element(required = false)
    public String LoyaltyID;
    @Element(required = false)
    public String FolioID;

    // owning reservation, linked by Reservation.setGuests()
    public Reservation r;

    public Guest() {

    }

    @Override
    public String toString() {
        try {
            // A reservation with no Contact element prints "No Name" instead of failing. The
            // arrival and departure text is printed exactly as received.
            return "Room     : " + r.RoomId + "\n"
                        + "Contact  : " + ((r.Contact == null) ? "No Name" : r.Contact.Name) + "\n"
                        + "Guest    : " + Name + "\n"
                        + "FolioID  : " + FolioID + "\n"
                        + "Arrival  : " + r.Arrival + "\n"
                        + "Departure: " + r.Departure + "\n";
        }catch (Exception ex) {
            return "Guest     : " + Name + "\n"
                    + "FolioID   : " + FolioID + "\n";
        }
    }
}

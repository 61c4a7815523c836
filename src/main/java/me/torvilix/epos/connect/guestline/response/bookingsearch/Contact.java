/*
 * Holds the booking contact attached to a Reservation. Every field is optional, so a contact with
 * missing elements still reads, and unknown elements are skipped. Guest.toString prints only Name
 * from this class, and substitutes "No Name" when the whole contact is absent.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Contact {


    @Element(required=false)
    public String Name;
    @Element(required=false)
    public String Salutation;
    @Element(required=false)
    public String Forename;
    @Element(required=false)
    public String Surname;
    @Element(required=false)
    public String TypeOfPerson;
    @Element(required=false)
    public String Gender;
    @Element(required=false)
    public String ProfileRef;
    @Element(required=false)
    public String LoyaltyID;

    public Contact() {

    }


    /**
     * Prints every field quoted. Absent values show as 'null' inside the quotes.
     */
    @Override
    public String toString() {
        return "Contact{" +
                "Name='" + Name + '\'' +
                ", Salutation='" + Salutation + '\'' +
                ", Forename='" + Forename + '\'' +
                ", Surname='" + Surname + '\'' +
                ", TypeOfPerson='" + TypeOfPerson + '\'' +
                ", Gender='" + Gender + '\'' +
                ", ProfileRef='" + ProfileRef + '\'' +
                ", LoyaltyID='" + LoyaltyID + '\'' +
                '}';
    }
}

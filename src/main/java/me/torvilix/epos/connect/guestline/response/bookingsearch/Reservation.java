/*
 * Holds one reservation from a booking search. It has mostly optional text fields, a required
 * Guests list and an optional Contact. After deserialising, callers run setGuests() so that each
 * Guest points back here; Guest.toString relies on that link. Reservations sort by RoomId compared
 * as text.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Reservation implements Comparable<Reservation>{

    @Element(required = false)
    public Contact Contact;
    /**
     * This list has no required=false, so a reservation without a Guests element fails to read.
     * After a successful read, the list is present.
     */
    @ElementList
    public List<Guest> Guests;
    @Element(required = false)
    public String RoomId;
    @Element(required = false)
    public String BookRef;
    @Element(required = false)
    public String RoomPickId;
    @Element(required = false)
    public String BookingType;
    @Element(required = false)
    public String BookingStatus;
    @Element(required = false)
    public String RoomTypeCode;
    @Element(required = false)
    public String PackageCode;
    @Element(required = false)
    public String Arrival;
    @Element(required = false)
    public String Departure;
    @Element(required = false)
    public String Creation;
    @Element(required = false)
    public String PostsAllowed;
    @Element(required = false)
    public String BookRefRoomPickID;
    @Element(required = false)
    public String AllowRoomMoves;
    @Element(required = false)
    public String MarketSegment;
    @Element(required = false)
    public String TotalCostNett;
    @Element(required = false)
    public String TotalCostGross;
    @Element(required = false)
    public String LastEdited;
    @Element(required = false)
    public String GDSRef;
    @Element(required = false)
    public String CRSRef1;
    @Element(required = false)
    public String CRSRef2;
    @Element(required = false)
    public String SystemSource;
    @Element(required = false)
    public String DistributionChannelId;
    @Element(required = false)
    public String PreCheckIn;
    @Element(required = false)
    public String RezlynxCRS;
    @Element(required = false)
    public String MultiRoomReference;
    @Element(required = false)
    public String Company;

    public Reservation() {

    }

    /**
     * Must be called after reading and before printing guests. It sets each guest's r field so
     * Guest.toString can reach RoomId, Contact, Arrival and Departure. Calling it again only
     * reassigns the same links.
     */
    public void setGuests() {
        for(int i=0;i<Guests.size();i++) {
            Guests.get(i).r = this;
        }
    }

    @Override
    public String toString() {
        return "Reservation{" +
                "Contact=" + Contact +
                ", Guests=" + Guests +
                ", RoomId='" + RoomId + '\'' +
                ", BookRef='" + BookRef + '\'' +
                ", RoomPickId='" + RoomPickId + '\'' +
                ", BookingType='" + BookingType + '\'' +
                ", BookingStatus='" + BookingStatus + '\'' +
                ", RoomTypeCode='" + RoomTypeCode + '\'' +
                ", PackageCode='" + PackageCode + '\'' +
                ", Arrival='" + Arrival + '\'' +
                ", Departure='" + Departure + '\'' +
                ", Creation='" + Creation + '\'' +
                ", PostsAllowed='" + PostsAllowed + '\'' +
                ", BookRefRoomPickID='" + BookRefRoomPickID + '\'' +
                ", AllowRoomMoves='" + AllowRoomMoves + '\'' +
                ", MarketSegment='" + MarketSegment + '\'' +
                ", TotalCostNett='" + TotalCostNett + '\'' +
                ", TotalCostGross='" + TotalCostGross + '\'' +
                ", LastEdited='" + LastEdited + '\'' +
                ", GDSRef='" + GDSRef + '\'' +
                ", CRSRef1='" + CRSRef1 + '\'' +
                ", CRSRef2='" + CRSRef2 + '\'' +
                ", SystemSource='" + SystemSource + '\'' +
                ", DistributionChannelId='" + DistributionChannelId + '\'' +
                ", PreCheckIn='" + PreCheckIn + '\'' +
                ", RezlynxCRS='" + RezlynxCRS + '\'' +
                '}';
    }

    /**
     * Orders reservations by RoomId using String.compareTo, so numbers compare character by
     * character. For example, "10" sorts before "9" because '1' is lower than '9', which gives a
     * difference of 8. A null RoomId sorts first: "101" compared with "" returns 3.
     */
    @Override
    public int compareTo(Reservation reservation) {
        try {
            // A null RoomId is replaced in place by an empty string on both objects. Reservations
            // compared here therefore no longer hold null, and Guest.toString will then print an
            // empty room.
            if(RoomId == null){
                RoomId = "";
            }
            if(reservation.RoomId == null){
                reservation.RoomId = "";
            }
            return RoomId.compareTo(reservation.RoomId);
        }catch (Exception ex) {
            // Any exception, such as a null argument, is reported as "less than".
            return -1;
        }
    }
}

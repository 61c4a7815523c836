/*
 * Top layer of the booking-search reply. It reads the Body element and skips the rest of the
 * envelope.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope", strict = false)
public class BookingSearchResponseRoot {
    @Element(name = "Body")
    public BookingSearchResponseBody respbody;
}

/*
 * SOAP body layer of the booking-search reply. It requires the search response element and ignores
 * anything else.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "soap:Body", strict = false)
public class BookingSearchResponseBody {
    @Element(name = "pmsbkg_BookingSearchResponse")
    public BookingSearchResponse resp;
}

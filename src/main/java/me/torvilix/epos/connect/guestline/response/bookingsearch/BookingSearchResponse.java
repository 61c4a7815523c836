/*
 * Middle layer of the booking-search reply. The result element is required. SearchResults is
 * optional, so itemlist is null when the search returns no list.
 */
package me.torvilix.epos.connect.guestline.response.bookingsearch;

import me.torvilix.epos.connect.guestline.response.login.BookingSearchResult;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class BookingSearchResponse {
    @Element(name = "pmsbkg_BookingSearchResult")
    public BookingSearchResult result;
    @Element(name = "SearchResults", required = false)
    public BookingSearchList itemlist;
}

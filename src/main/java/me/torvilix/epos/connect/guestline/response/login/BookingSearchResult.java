/*
 * Holds the exception code and description read from a result element. Unmatched children are
 * ignored because strict is false.
 */
package me.torvilix.epos.connect.guestline.response.login;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="pmscfg_BookingSearchResult", strict=false)
public class BookingSearchResult {

    @Element(name="ExceptionCode")
    public String code;

    @Element(name="ExceptionDescription")
    public String description;
}

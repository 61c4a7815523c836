/*
 * Runs a SOAP-over-HTTP server on the loopback address whose one handler takes the operation from
 * the last path segment of the SOAPAction header, reads request values by regex and answers with a
 * result block holding ExceptionCode 0 or 1. A LogIn that matches the site, operator and password
 * given to the constructor adds a random session id to sessions, and every other operation is
 * refused unless its SessionID is in that set, so LogIn has to come first. Booking searches and
 * room posts read the bookings that addBooking fills. An accepted post adds the sum of its
 * GrossTotal values to that folio's entry in postings, and each Z read body is kept whole in
 * zReads.
 */
package me.torvilix.epos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Guestline PMS SOAP service (RLXSOAP19: LogIn, pmscfg_AnalList,
 * pmscfg_PayTypeList, pmsbkg_BookingSearch, pmschg_PostToRoom, pmsped_PostZRead; a hotel
 * service that can't be had here), on 127.0.0.1. The app reaches it through its settings GLURL
 * ("http://127.0.0.1:PORT/"), GLSITEID, GLOPERATOR and GLPASSWORD. Resident bookings are added with
 * addBooking. It answers from the request: a login with another site, operator or password, and
 * any call with a session id that no login gave, get ExceptionCode 1; a booking search finds the
 * bookings of the RoomId or GuestName sent (none for an unknown room); a post to room is taken
 * when the folio belongs to the room and the analysis codes are known, its gross totals added to
 * the folio (kept in postings); a Z read is kept in zReads.
 */
public final class GuestlineStandIn implements AutoCloseable {
    public static final String NS = "http://tempuri.org/RLXSOAP19/RLXSOAP19";

    static final class Booking {
        String room, bookRef, guest, folio;
    }

    final String siteId, operator, password;
    final List<Booking> bookings = new ArrayList<>();
    final Set<String> sessions = new HashSet<>();
    public final List<String> analCodes = new ArrayList<>(java.util.Arrays.asList("PLU", "FOOD", "BEV"));
    /** folio id -> gross total posted to it */
    public final Map<String, Double> postings = new LinkedHashMap<>();
    public final List<String> zReads = new ArrayList<>();
    private final HttpServer server;

    public GuestlineStandIn(String siteId, String operator, String password) throws IOException {
        this(0, siteId, operator, password);
    }

    /** the same at that port (0: a free one) */
    public GuestlineStandIn(int port, String siteId, String operator, String password) throws IOException {
        this.siteId = siteId;
        this.operator = operator;
        this.password = password;
        server = StandInHttp.serve(port, "/", this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addBooking(String room, String bookRef, String guest, String folio) {
        Booking b = new Booking();
        b.room = room;
        b.bookRef = bookRef;
        b.guest = guest;
        b.folio = folio;
        bookings.add(b);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static List<String> fields(String xml, String name) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        while (m.find())
            out.add(m.group(1));
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String op = action.substring(action.lastIndexOf('/') + 1);
        String answer;
        if (op.equals("LogIn")) {
            boolean ok = siteId.equals(field(body, "SiteID")) && operator.equals(field(body, "OperatorCode"))
                    && password.equals(field(body, "Password"));
            String sid = ok ? UUID.randomUUID().toString() : null;
            if (ok)
                sessions.add(sid);
            answer = "<LogInResponse xmlns=\"" + NS + "\">" + result("LogInResult", ok ? null : "Invalid login")
                    + (ok ? "<SessionID>" + sid + "</SessionID>" : "") + "</LogInResponse>";
        } else if (!sessions.contains(field(body, "SessionID"))) {
            answer = "<" + op + "Response xmlns=\"" + NS + "\">" + result(op + "Result", "Invalid session") + "</" + op + "Response>";
        } else if (op.equals("pmscfg_AnalList")) {
            StringBuilder sb = new StringBuilder();
            for (String c : analCodes)
                sb.append("<cpmscfg_AnalList_AnalItem><AnalCode>").append(c).append("</AnalCode><Description>").append(c)
                        .append("</Description><GroupCode>G</GroupCode><TaxRule>S</TaxRule><Usage>POS</Usage></cpmscfg_AnalList_AnalItem>");
            answer = "<pmscfg_AnalListResponse xmlns=\"" + NS + "\">" + result("pmscfg_AnalListResult", null)
                    + "<AnalysisCodeList><AnalCodes>" + sb + "</AnalCodes></AnalysisCodeList></pmscfg_AnalListResponse>";
        } else if (op.equals("pmscfg_PayTypeList")) {
            answer = "<pmscfg_PayTypeListResponse xmlns=\"" + NS + "\">" + result("pmscfg_PayTypeListResult", null)
                    + "<PayTypeList><PayCodes><cpmscfg_PayTypeList_PayTypeItem><PayCode>TEST</PayCode></cpmscfg_PayTypeList_PayTypeItem>"
                    + "</PayCodes></PayTypeList></pmscfg_PayTypeListResponse>";
        } else if (op.equals("pmsbkg_BookingSearch")) {
            String room = field(body, "RoomId"), guest = field(body, "GuestName");
            StringBuilder sb = new StringBuilder();
            for (Booking b : bookings)
                if ((room == null || room.equals(b.room)) && (guest == null || b.guest.toLowerCase().contains(guest.toLowerCase())))
                    sb.append("<Reservation><Guests><Guest><Name>").append(b.guest).append("</Name><FolioID>").append(b.folio)
                            .append("</FolioID></Guest></Guests><RoomId>").append(b.room).append("</RoomId><BookRef>").append(b.bookRef)
                            .append("</BookRef><BookingStatus>Resident</BookingStatus><PostsAllowed>true</PostsAllowed></Reservation>");
            answer = "<pmsbkg_BookingSearchResponse xmlns=\"" + NS + "\">" + result("pmsbkg_BookingSearchResult", null)
                    + "<SearchResults><Reservations>" + sb + "</Reservations></SearchResults></pmsbkg_BookingSearchResponse>";
        } else if (op.equals("pmschg_PostToRoom")) {
            String room = field(body, "PostingParameter"), folio = field(body, "FolioID");
            String error = null;
            boolean found = false;
            for (Booking b : bookings)
                found |= b.room.equals(room) && b.folio.equals(folio);
            if (!found)
                error = "Room " + room + " has no folio " + folio;
            for (String c : fields(body, "AnalysisCode"))
                if (!analCodes.contains(c))
                    error = "Unknown analysis code " + c;
            if (error == null) {
                double total = 0;
                for (String g : fields(body, "GrossTotal"))
                    total += Double.parseDouble(g);
                postings.merge(folio, total, Double::sum);
            }
            answer = "<pmschg_PostToRoomResponse xmlns=\"" + NS + "\">" + result("pmschg_PostToRoomResult", error) + "</pmschg_PostToRoomResponse>";
        } else if (op.equals("pmsped_PostZRead")) {
            zReads.add(body);
            answer = "<pmsped_PostZReadResponse xmlns=\"" + NS + "\">" + result("pmsped_PostZReadResult", null) + "</pmsped_PostZReadResponse>";
        } else {
            answer = "<" + op + "Response xmlns=\"" + NS + "\">" + result(op + "Result", "Unknown call " + op) + "</" + op + "Response>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        StandInHttp.answer(ex, 200, "text/xml; charset=utf-8", out);
    }

    private static String result(String name, String error) {
        return "<" + name + "><ExceptionCode>" + (error == null ? "0" : "1") + "</ExceptionCode><ExceptionDescription>"
                + (error == null ? "OK" : error) + "</ExceptionDescription></" + name + ">";
    }
}

/*
 * Builds each SOAP body by wrapping one operation element, in the NS namespace, inside a fixed
 * envelope; every inserted value passes through esc. The properties are computed on each read, so
 * they always reflect the current settings and SESSION_ID.
 */
package me.torvilix.epos.connect.guestline

import me.torvilix.epos.utils.SettingsUtils

/**
 * The SOAP request bodies of the Guestline PMS service. Login reads the site, interface, operator
 * and password settings (GLSITEID, GLINTERFACEID, GLOPERATOR, GLPASSWORD); every other call carries
 * SESSION_ID, which callers set from a fresh login first.
 */
object RestBody {
    const val NS = "http://tempuri.org/RLXSOAP19/RLXSOAP19"
    /**
     * Empty until a caller sets it; any body built while it is empty carries an empty SessionID
     * element.
     */
    var SESSION_ID: String = ""

    fun getOpenSoap(): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"

    fun getCloseSoap(): String = "</soap:Body></soap:Envelope>"

    /**
     * & is replaced first so that the & of the later &lt; and &gt; is not escaped again. For
     * example, "A&B<1" becomes "A&amp;B&lt;1". Quotes are left as they are, since values only go
     * into element text.
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * For example, call("X", "<a/>") gives the envelope around <X xmlns="NS value"><a/></X>.
     */
    private fun call(op: String, fields: String): String =
        getOpenSoap() + "<$op xmlns=\"$NS\">" + fields + "</$op>" + getCloseSoap()

    private fun session(): String = "<SessionID>${esc(SESSION_ID)}</SessionID>"

    val loginBodyString: String
        get() = call("LogIn",
            "<SiteID>${esc(SettingsUtils.getString("GLSITEID", ""))}</SiteID>" +
            "<InterfaceID>${esc(SettingsUtils.getString("GLINTERFACEID", ""))}</InterfaceID>" +
            "<OperatorCode>${esc(SettingsUtils.getString("GLOPERATOR", ""))}</OperatorCode>" +
            "<Password>${esc(SettingsUtils.getString("GLPASSWORD", ""))}</Password>")

    val analListBody: String
        get() = call("pmscfg_AnalList", session())

    val payListBody: String
        /**
         * Without the rename, this getter and getPayListBody would both compile to
         * getPayListBody() and clash on the JVM.
         */
        @JvmName("payListBodyValue") get() = getPayListBody()

    fun getPayListBody(): String = call("pmscfg_PayTypeList", session())

    /**
     * Searches resident bookings only; the two functions below narrow the same search by room or
     * by guest name.
     */
    val bookingBody: String
        get() = call("pmsbkg_BookingSearch", session() + "<BookingStatus>Resident</BookingStatus>")

    fun getBookingBody4Room(roomNo: String): String =
        call("pmsbkg_BookingSearch", session() + "<BookingStatus>Resident</BookingStatus><RoomId>${esc(roomNo)}</RoomId>")

    fun getBookingBody4Guest(guestName: String): String =
        call("pmsbkg_BookingSearch", session() + "<BookingStatus>Resident</BookingStatus><GuestName>${esc(guestName)}</GuestName>")
}

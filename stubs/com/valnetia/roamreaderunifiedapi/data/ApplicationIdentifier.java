package com.valnetia.roamreaderunifiedapi.data;

import java.util.Objects;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): an EMV application, as the reader lists it
// (AID, version, label) or as the terminal configures it (RID, PIX, versions, limits, capabilities, extra TLV).
public class ApplicationIdentifier {
    private final String rid;
    private final String pix;
    private final String terminalApplicationVersion;
    private final String acquirerApplicationVersion;
    private final String status;
    private final String defaultType;
    private final String floorLimit;
    private final String cvmRequiredLimit;
    private final String transactionLimit;
    private final String terminalCapabilities;
    private final String tlv;
    private final String applicationLabel;

    /** An application the reader listed. */
    public ApplicationIdentifier(String aid, String version, String label) {
        this(aid, "", version, version, "00", null, null, null, null, null, null, label);
    }

    /** A contact application the terminal configures. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion, String acquirerApplicationVersion,
                                 String status, String defaultType) {
        this(rid, pix, terminalApplicationVersion, acquirerApplicationVersion, status, defaultType, null, null, null, null, null, null);
    }

    /** A contactless application the terminal configures. */
    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion, String acquirerApplicationVersion,
                                 String status, String defaultType, String floorLimit, String cvmRequiredLimit,
                                 String transactionLimit, String terminalCapabilities, String tlv) {
        this(rid, pix, terminalApplicationVersion, acquirerApplicationVersion, status, defaultType, floorLimit, cvmRequiredLimit,
                transactionLimit, terminalCapabilities, tlv, null);
    }

    private ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion, String acquirerApplicationVersion,
                                  String status, String defaultType, String floorLimit, String cvmRequiredLimit,
                                  String transactionLimit, String terminalCapabilities, String tlv, String applicationLabel) {
        this.rid = rid == null ? "" : rid;
        this.pix = pix == null ? "" : pix;
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.acquirerApplicationVersion = acquirerApplicationVersion;
        this.status = status;
        this.defaultType = defaultType;
        this.floorLimit = floorLimit;
        this.cvmRequiredLimit = cvmRequiredLimit;
        this.transactionLimit = transactionLimit;
        this.terminalCapabilities = terminalCapabilities;
        this.tlv = tlv;
        this.applicationLabel = applicationLabel;
    }

    public String getAID() {
        return rid + pix;
    }

    public String getRID() {
        return rid;
    }

    /** The application selection indicator (the terminal default type of the configuration). */
    public String getApplicationSelectionFlags() {
        return defaultType;
    }

    public String getTLVData() {
        return tlv;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    private static String lv(String hex) {
        String h = hex == null ? "" : hex;
        return String.format("%02X", h.length() / 2) + h;
    }

    /** The entry as the submit-AID commands send it: each field with its one-byte length. */
    public String getFormattedString() {
        return lv(getAID()) + lv(terminalApplicationVersion) + lv(acquirerApplicationVersion) + lv(status) + lv(defaultType)
                + lv(floorLimit) + lv(cvmRequiredLimit) + lv(transactionLimit) + lv(terminalCapabilities) + lv(tlv);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationIdentifier && getFormattedString().equals(((ApplicationIdentifier) o).getFormattedString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFormattedString());
    }
}

package com.valrefen.poilib.host.fiserv;

import com.valrefen.poilib.util.StringUtil;

/** Carries the "Host Control Data" for First Data Canada.
 */
class FirstDataControlData {
    /** Key check value (outbound) */
    static final int TQ_Field_KeyIndex = 1;

    /** Device serial number (outbound) */
    static final int TQ_Field_DeviceSerialNumber = 2;

    /**
     * Trace number position in outbound TQ data.
     */
    static final int TQ_Field_TraceNumber = 3;

    /** Indicates if new keys are needed; 1 means yes (inbound) */
    static final int TP_Field_NewKeysNeeded = 4;

    /**
     * In TP (transaction response) data the key check is field 1 and the new-keys flag is field 4.
     * Fields 2 and 3 are ignored.
     */
    static final int TP_Field_KeyIndex = 1;
    static final int TP_Field_Unused2 = 2;
    static final int TP_Field_Unused3 = 3;

    static final int KP_Field_KeyIndex = 1;

    /** The two-character terminal ID suffix */
    static final int KP_Field_TidSuffix = 2;

    /** Same as Reference Number, aka Retrieval Reference Number. */
    static final int KP_Field_TraceNumber = 3;

    /** Device serial number (outbound) */
    static final int KQ_Field_DeviceSerialNumber = 2;

    /** The two-digit terminal ID suffix, sent in key exchange responses */
    public String tidSuffix;

    /** The key parameter index/version; sent in key exchange and transaction responses */
    public String keyCheck;

    /** Same as Reference Number, aka Retrieval Reference Number; sent in key
     * exchange responses. */
    public String traceNumber;

    public boolean newKeysNeeded;

    /** Returns the parameter at the given index in the view. If the index is beyond
     * the last parameter or the field is empty, returns <b>dflt</b>.
     * @param view The view of the fields to return
     * @param index The index of the field
     * @param dflt The value to return if no non-empty field was at that index
     * @return The parameter at <b>index</b>, or <b>dflt</b>, as described above
     */
    static String getField(String [] view, int index, String dflt)
    {
        // An empty field counts as absent, so with ",," the default is returned.
        if(view.length > index && view[index].length() > 0)
            return view[index];
        return dflt;
    }

    /** Parses the supplied HCD string into a {@link FirstDataControlData}
     * instance. Key index and trace number go into separate return properties.
     *
     * @param hcd The incoming HCD string to parse
     * @return The {@link FirstDataControlData} object containing the values
     * retrieved from the HCD string
     */
    public static FirstDataControlData parse(String hcd) {
        FirstDataControlData rv = new FirstDataControlData();
        // Null or empty input gives an instance with every field null and newKeysNeeded false.
        if(StringUtil.isNullOrEmpty(hcd))
            return rv;

        // split drops trailing empty fields, so a short array is expected here. The length checks
        // in getField and in TP handling guard against that.
        String [] view = hcd.split(",");
        // A prefix that is not recognised, including the outbound KQ/TQ forms, is parsed to an
        // empty result.
        switch(view[0]) {
            case "FDCH:TP":
                rv.keyCheck = getField(view, TP_Field_KeyIndex, rv.keyCheck);
                if (view.length > TP_Field_NewKeysNeeded && "1".equals(view[TP_Field_NewKeysNeeded]))
                    rv.newKeysNeeded = true;
                break;
            case "FDCH:KP":
                rv.keyCheck = getField(view, KP_Field_KeyIndex, rv.keyCheck);
                rv.tidSuffix = getField(view, KP_Field_TidSuffix, rv.tidSuffix);
                rv.traceNumber = getField(view, KP_Field_TraceNumber, rv.traceNumber);
                break;
        }
        return rv;
    }

    /** Creates a Key Request HCD string for the supplied parameters. */
    public static String createKeyReqControlData(String deviceSerial)
    {
        // The double comma leaves field 1 empty, so the serial number sits at field 2.
        return "FDCH:KQ,," + deviceSerial;
    }

    /** Creates a Transaction Request HCD string for the supplied parameters. */
    public static String createTransReqControlData(String keyCheck, String deviceSerial)
    {
        // A null key check or serial number is sent as the literal text "null".
        return "FDCH:TQ," + keyCheck + "," + deviceSerial;
    }
}

/*
 * Identifier made of a timestamp, store id, terminal id and GUID, written in that order as
 * semicolon-separated text. The public constructors stamp the current time in ISO form and take a
 * GUID that is either random or given. The String constructor parses and checks that text form.
 * The @Element annotations let the Simple XML framework write the four parts and rebuild them
 * through the private constructor.
 */
package com.valrefen.network.freeway;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.simpleframework.xml.Element;

public final class PosSyncId {
    /**
     * Positions of the parts in the semicolon-separated form, used both when parsing and in the
     * order of the format strings.
     */
    private static final int TIMESTAMP_INDEX = 0;
    private static final int STORE_ID_INDEX = 1;
    private static final int TERMINAL_ID_INDEX = 2;
    private static final int GUID_INDEX = 3;

    @Element(name = "guid")
    private final String guid;

    @Element(name = "timestamp")
    private final String timestamp;

    @Element(name = "storeId")
    private final MaskedString storeId;

    @Element(name = "terminalId")
    private final MaskedString terminalId;

    public PosSyncId(String storeId, String terminalId) {
        this(
                FreewayDateUtil.formatDateToIso(new Date()),
                new MaskedString(storeId),
                new MaskedString(terminalId),
                UUID.randomUUID().toString()
        );
    }

    public PosSyncId(MaskedString storeId, MaskedString terminalId) {
        this(FreewayDateUtil.formatDateToIso(new Date()), storeId, terminalId, UUID.randomUUID().toString());
    }

    /**
     * A null uuid gives a null guid, which the private constructor rejects with "Invalid GUID!".
     */
    public PosSyncId(String storeId, String terminalId, UUID uuid) {
        this(FreewayDateUtil.formatDateToIso(new Date()),
                new MaskedString(storeId),
                new MaskedString(terminalId),
                (uuid != null) ? uuid.toString() : null);
    }

    public PosSyncId(MaskedString storeId, MaskedString terminalId, UUID uuid) {
        this(FreewayDateUtil.formatDateToIso(new Date()), storeId, terminalId, (uuid != null)
                ? uuid.toString() : null);
    }

    /**
     * Skips the private constructor's checks but relies on validatePosSyncId instead; a null
     * argument fails inside split.
     */
    public PosSyncId(String posSyncId) {
        String[] validatedData = validatePosSyncId(posSyncId);
        this.timestamp = validatedData[TIMESTAMP_INDEX];
        this.storeId = new MaskedString(validatedData[STORE_ID_INDEX]);
        this.terminalId = new MaskedString(validatedData[TERMINAL_ID_INDEX]);
        this.guid = validatedData[GUID_INDEX];
    }

    /**
     * Rejects any semicolon in the timestamp, store id or terminal id so that toUnmaskedString
     * output always splits back into exactly four parts; the GUID is only checked for null or
     * empty here.
     */
    private PosSyncId(
            @Element(name = "timestamp") String timestamp,
            @Element(name = "storeId") MaskedString storeId,
            @Element(name = "terminalId") MaskedString terminalId,
            @Element(name = "guid") String guid) {
        if ((timestamp == null) || (timestamp.isEmpty()) || (timestamp.contains(";"))) {
            throw new IllegalArgumentException("Invalid timestamp!");
        }

        if ((storeId == null) || (storeId.valueIsNullOrEmpty()) || storeId.getValue().contains(";")) {
            throw new IllegalArgumentException("Invalid storeId!");
        }

        if ((terminalId == null) || (terminalId.valueIsNullOrEmpty()) || (terminalId.getValue().contains(";"))) {
            throw new IllegalArgumentException("Invalid terminalId!");
        }

        if ((guid == null) || (guid.isEmpty())) {
            throw new IllegalArgumentException("Invalid GUID!");
        }

        this.timestamp = timestamp;
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.guid = guid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public MaskedString getStoreId() {
        return storeId;
    }

    public MaskedString getTerminalId() {
        return terminalId;
    }

    public String getGuid() {
        return guid;
    }

    private String[] validatePosSyncId(String posSyncId) {
        // split drops trailing empty strings, so "ts;s;t;" gives 3 parts and fails the length
        // check, as does "a;b;c;d;e" with 5.
        String[] split = posSyncId.split(";");

        if (split.length != 4) {
            throw new IllegalArgumentException("Invalid PosSyncId! Invalid length!");
        }

        try {
            // The parsed date is discarded; only whether the text parses matters.
            FreewayDateUtil.parseIsoDateStringToDate(split[TIMESTAMP_INDEX]);
        } catch (ParseException pe) {
            throw new IllegalArgumentException("Invalid PosSyncId! ISO8601 Timestamp invalid!");
        }

        if (split[STORE_ID_INDEX].isEmpty()) {
            throw new IllegalArgumentException("Invalid PosSyncId! Store ID invalid!");
        }

        if (split[TERMINAL_ID_INDEX].isEmpty()) {
            throw new IllegalArgumentException("Invalid PosSyncId! Terminal ID invalid!");
        }

        try {
            UUID.fromString(split[GUID_INDEX]);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Invalid PosSyncId! GUID invalid!");
        }

        return split;
    }

    @Override
    public String toString() {
        // Uses MaskedString's own toString for the ids, while toUnmaskedString writes their raw
        // values, the form the String constructor can read back.
        return String.format("%s;%s;%s;%s", timestamp, storeId.toString(), terminalId.toString(), guid);
    }

    public String toUnmaskedString() {
        return String.format("%s;%s;%s;%s", timestamp, storeId.getValue(), terminalId.getValue(), guid);
    }
}

/*
 * Turns a device status message into a StatusState and a free-text description. parse reads a
 * two-character code and then the rest of the data, both decoded with UPP_CHARSET, and maps the
 * code through StatusState.getState.
 */
package com.valrefen.upp;

import com.valrefen.poilib.util.ByteScanner;

public final class DeviceStatusResponse {
    private final StatusState state;
    private final String description;

    private DeviceStatusResponse(StatusState state, String description) {
        this.state = state;
        this.description = description;
    }

    public static DeviceStatusResponse parse(UppMessage message) {
        ByteScanner scanner = new ByteScanner(message.getData(), UppConstants.UPP_CHARSET);
        // For example, data "05Processing" gives the state PROCESSING and the description
        // "Processing".
        String rawState = scanner.readString(2);
        String description = scanner.readRestAsString();

        // An unknown code leaves the state null rather than throwing.
        return new DeviceStatusResponse(StatusState.getState(rawState), description);
    }

    public StatusState getState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public enum StatusState {
        OFFLINE("00"),
        SLIDE_INSERT_TAP("01"),
        TRANSACTION_TYPE("02"),
        PIN("03"),
        AMOUNT("04"),
        PROCESSING("05"),
        APPROVED_DECLINED("06"),
        BARCODE("07"),
        PLEASE_SIGN("10"),
        SIG_ACCEPTED("11"),
        INPUT_CAPTURE("12"),
        INPUT_AVAILABLE("13"),
        LANGUAGE("14"),
        ADVERTISING("15"),
        MENU("16"),
        TEXTBOX("17"),
        EMV("18"),
        WIC("19"),
        SMART_CARD("20"),
        BARCODE_BULK("21"),
        SIG_CANCELLED("22"),
        IDLE("99");

        final String code;

        StatusState(String code) {
            this.code = code;
        }

        static StatusState getState(String str) {
            // Linear search over all constants; a null or unmatched string returns null. The codes
            // are not contiguous, so "08", "09" and "23" through "98" match nothing.
            for (final StatusState value : StatusState.values()) {
                if (value.code.equals(str)) {
                    return value;
                }
            }
            return null;
        }
    }
}

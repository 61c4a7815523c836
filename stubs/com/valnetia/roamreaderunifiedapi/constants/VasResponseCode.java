package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the result byte of a VAS exchange.
public enum VasResponseCode {
    Success(0x00), DataNotFound(0x01), UserCancelled(0x02), Failed(0x03), Unknown(-1);

    private final int code;

    VasResponseCode(int code) {
        this.code = code;
    }

    public static VasResponseCode getEnum(byte code) {
        for (VasResponseCode c : values()) {
            if (c.code == (code & 0xFF)) {
                return c;
            }
        }
        return Unknown;
    }
}

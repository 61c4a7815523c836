package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): one LED pattern a reader shows while pairing.
public class LedSequence {
    private final int pattern;

    public LedSequence(int pattern) {
        this.pattern = pattern;
    }

    public int getPattern() {
        return pattern;
    }

    /** One sequence for each byte of the reader's reply. */
    public static ArrayList<LedSequence> getLedSequences(byte[] data) {
        ArrayList<LedSequence> out = new ArrayList<>();
        if (data != null) {
            for (byte b : data) {
                out.add(new LedSequence(b & 0xFF));
            }
        }
        return out;
    }
}

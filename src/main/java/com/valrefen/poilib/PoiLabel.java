/*
 * Immutable name and value pair for text shown on a terminal, together with the standard label
 * names. The names fall into groups: generic LABELn, AMOUNTn and HEADER slots, transaction
 * caption, label and value slots, and DCC names. Integer label indices cover subtotal, tip, total,
 * cashout and gift card actions. Two unmodifiable sets gather the transaction names and, for
 * dynamic POI use, those names plus the generic slots.
 */
package com.valrefen.poilib;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PoiLabel {
    // Standard label names
    public static final String LABEL1 = "LABEL1";
    public static final String LABEL2 = "LABEL2";
    public static final String LABEL3 = "LABEL3";
    public static final String LABEL4 = "LABEL4";

    public static final String AMOUNT1 = "AMOUNT1";
    public static final String AMOUNT2 = "AMOUNT2";
    public static final String AMOUNT3 = "AMOUNT3";
    public static final String AMOUNT4 = "AMOUNT4";

    public static final String HEADER = "HEADER";

    // Transaction labels and values
    public static final String TRANS_HEADER = "TICAPTION";
    public static final String TRANS_LABEL1 = "TILABEL1";
    public static final String TRANS_LABEL2 = "TILABEL2";
    public static final String TRANS_LABEL3 = "TILABEL3";
    public static final String TRANS_LABEL4 = "TILABEL4";

    public static final String TRANS_VALUE1 = "TIVALUE1";
    public static final String TRANS_VALUE2 = "TIVALUE2";
    public static final String TRANS_VALUE3 = "TIVALUE3";
    public static final String TRANS_VALUE4 = "TIVALUE4";

    // Subtotal, tip, total and cashout label indices
    public static final int SUBTOTAL_LABEL_IDX = 200;

    public static final int TIP_LABEL_IDX = 300;

    public static final int TOTAL_LABEL_IDX = 100;

    public static final int CASHOUT_LABEL_IDX = 430;

    // DCC label names
    public static final String DCC_LOCAL_ALPHA = "LOCAL";
    public static final String DCC_LOCAL_RATE = "LOCALRATE";
    public static final String DCC_FOREIGN_ALPHA = "FOREIGN";
    public static final String DCC_FOREIGN_RATE_1 = "FOREIGNRATE1";
    public static final String DCC_FOREIGN_RATE_2 = "FOREIGNRATE2";
    public static final String DCC_FOREIGN_RATE_3 = "FOREIGNRATE3";

    public static final String DCC_FLAG_LOCAL = "FLAGLOCAL";
    public static final String DCC_FLAG_FOREIGN = "FLAGFOREIGN";

    public static final String DCC_PARAGRAPH_1 = "DCCPG1";
    public static final String DCC_PARAGRAPH_2 = "DCCPG2";

    // Gift card label indices
    public static final int ACTIVATE_LABEL_IDX = 400;
    public static final int DEACTIVATE_LABEL_IDX = 410;
    public static final int INQUIRY_LABEL_IDX = 420;

    /**
     * Holds nine transaction names. The set is unmodifiable, so any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static final Set<String> ALL_LABEL_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            TRANS_HEADER,
            TRANS_LABEL1, TRANS_LABEL2, TRANS_LABEL3, TRANS_LABEL4,
            TRANS_VALUE1, TRANS_VALUE2, TRANS_VALUE3, TRANS_VALUE4)));

    /**
     * Superset of ALL_LABEL_NAMES that adds the four LABELn names, the four AMOUNTn names and
     * HEADER, eighteen names in all; the nine added names are exactly the ones PoiLabelHelper
     * writes.
     */
    public static final Set<String> ALL_LABEL_NAMES_DYNAMIC_POI = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            TRANS_HEADER,
            TRANS_LABEL1, TRANS_LABEL2, TRANS_LABEL3, TRANS_LABEL4,
            TRANS_VALUE1, TRANS_VALUE2, TRANS_VALUE3, TRANS_VALUE4,
            LABEL1, LABEL2, LABEL3, LABEL4,
            AMOUNT1, AMOUNT2, AMOUNT3, AMOUNT4,
            HEADER)));

    /**
     * Neither field is checked for null; PoiLabelCollection.fromValues keys each label by this
     * name.
     */
    private final String name;
    private final String value;

    public PoiLabel(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}

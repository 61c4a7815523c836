/*
 * Builds the PoiLabelCollection for a dynamic terminal screen: a header plus one to four label and
 * amount pairs, with each overload adding one more pair. Each value goes under the fixed names
 * HEADER, LABELn and AMOUNTn, all of which are in PoiLabel.ALL_LABEL_NAMES_DYNAMIC_POI, and null
 * values are stored as given.
 */
package com.valrefen.poilib;

public final class PoiLabelHelper {
    /**
     * Private constructor: only the static factories are meant to be used.
     */
    private PoiLabelHelper() {}

    /**
     * For example, header Purchase, label1 Total and amount1 12.50 give a collection where
     * get(LABEL1) returns a label with value Total and get(LABEL2) returns null.
     */
    public static PoiLabelCollection generateDynamicPoiLabels(String header, String label1, String amount1) {
        return PoiLabelCollection.fromValues(
                new PoiLabel(PoiLabel.HEADER, header),
                new PoiLabel(PoiLabel.LABEL1, label1),
                new PoiLabel(PoiLabel.AMOUNT1, amount1));
    }

    /**
     * Adds LABEL2 and AMOUNT2 to the one-pair form. Label and amount are both Strings, so swapping
     * them still compiles.
     */
    public static PoiLabelCollection generateDynamicPoiLabels(String header,
                                                              String label1, String amount1,
                                                              String label2, String amount2) {
        return PoiLabelCollection.fromValues(
                new PoiLabel(PoiLabel.HEADER, header),
                new PoiLabel(PoiLabel.LABEL1, label1),
                new PoiLabel(PoiLabel.AMOUNT1, amount1),
                new PoiLabel(PoiLabel.LABEL2, label2),
                new PoiLabel(PoiLabel.AMOUNT2, amount2));
    }

    /**
     * Adds LABEL3 and AMOUNT3 to the two-pair form, giving seven labels.
     */
    public static PoiLabelCollection generateDynamicPoiLabels(String header,
                                                              String label1, String amount1,
                                                              String label2, String amount2,
                                                              String label3, String amount3) {
        return PoiLabelCollection.fromValues(
                new PoiLabel(PoiLabel.HEADER, header),
                new PoiLabel(PoiLabel.LABEL1, label1),
                new PoiLabel(PoiLabel.AMOUNT1, amount1),
                new PoiLabel(PoiLabel.LABEL2, label2),
                new PoiLabel(PoiLabel.AMOUNT2, amount2),
                new PoiLabel(PoiLabel.LABEL3, label3),
                new PoiLabel(PoiLabel.AMOUNT3, amount3));
    }

    /**
     * Largest overload, filling all nine dynamic names; no overload takes more than four pairs.
     */
    public static PoiLabelCollection generateDynamicPoiLabels(String header,
                                                              String label1, String amount1,
                                                              String label2, String amount2,
                                                              String label3, String amount3,
                                                              String label4, String amount4) {
        return PoiLabelCollection.fromValues(
                new PoiLabel(PoiLabel.HEADER, header),
                new PoiLabel(PoiLabel.LABEL1, label1),
                new PoiLabel(PoiLabel.AMOUNT1, amount1),
                new PoiLabel(PoiLabel.LABEL2, label2),
                new PoiLabel(PoiLabel.AMOUNT2, amount2),
                new PoiLabel(PoiLabel.LABEL3, label3),
                new PoiLabel(PoiLabel.AMOUNT3, amount3),
                new PoiLabel(PoiLabel.LABEL4, label4),
                new PoiLabel(PoiLabel.AMOUNT4, amount4));
    }
}

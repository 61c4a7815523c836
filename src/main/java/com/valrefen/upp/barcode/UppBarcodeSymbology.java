/*
 * Converts between numeric symbology codes and BarcodeSymbology values in both directions. The
 * static block fills the code-to-symbology table by hand and then builds the reverse table by
 * inverting it, so both hold the same pairs except where one symbology has two codes. Both tables
 * are filled once at class load and only read afterwards.
 */
package com.valrefen.upp.barcode;

import com.valrefen.poilib.barcode.BarcodeSymbology;

import java.util.HashMap;
import java.util.Map;

public final class UppBarcodeSymbology {

    private static final HashMap<Integer, BarcodeSymbology> SYMBOLOGY_BY_CODE;
    private static final HashMap<BarcodeSymbology, Integer> CODE_BY_SYMBOLOGY;

    static {
        SYMBOLOGY_BY_CODE = new HashMap<>();
        SYMBOLOGY_BY_CODE.put(1, BarcodeSymbology.EAN_13);
        SYMBOLOGY_BY_CODE.put(2, BarcodeSymbology.EAN_8);
        SYMBOLOGY_BY_CODE.put(3, BarcodeSymbology.UPC_A);
        SYMBOLOGY_BY_CODE.put(4, BarcodeSymbology.UPC_E);
        SYMBOLOGY_BY_CODE.put(7, BarcodeSymbology.UPC_A_ADDON2);
        SYMBOLOGY_BY_CODE.put(8, BarcodeSymbology.UPC_E_ADDON2);
        SYMBOLOGY_BY_CODE.put(11, BarcodeSymbology.UPC_A_ADDON5);
        SYMBOLOGY_BY_CODE.put(12, BarcodeSymbology.UPC_E_ADDON5);
        SYMBOLOGY_BY_CODE.put(13, BarcodeSymbology.CODE_39);
        SYMBOLOGY_BY_CODE.put(15, BarcodeSymbology.INTERLEAVED2_OF_5);
        SYMBOLOGY_BY_CODE.put(17, BarcodeSymbology.MATRIX2_OF_5);
        SYMBOLOGY_BY_CODE.put(19, BarcodeSymbology.CODABAR);
        SYMBOLOGY_BY_CODE.put(21, BarcodeSymbology.MSI);
        SYMBOLOGY_BY_CODE.put(22, BarcodeSymbology.PLESSEY);
        SYMBOLOGY_BY_CODE.put(23, BarcodeSymbology.CODE_128);
        SYMBOLOGY_BY_CODE.put(25, BarcodeSymbology.CODE_93);
        SYMBOLOGY_BY_CODE.put(26, BarcodeSymbology.CODE_11);
        SYMBOLOGY_BY_CODE.put(27, BarcodeSymbology.TELEPEN);
        // CODE_39 is stored under both 13 and 29, so the inverted table keeps just one of those
        // codes for it: whichever entry the HashMap iteration visits last, an order the HashMap
        // contract does not fix.
        SYMBOLOGY_BY_CODE.put(29, BarcodeSymbology.CODE_39);
        SYMBOLOGY_BY_CODE.put(30, BarcodeSymbology.CODABLOCK_A);
        SYMBOLOGY_BY_CODE.put(33, BarcodeSymbology.PDF417);
        SYMBOLOGY_BY_CODE.put(34, BarcodeSymbology.GSI_128);
        SYMBOLOGY_BY_CODE.put(35, BarcodeSymbology.ISBT128);
        SYMBOLOGY_BY_CODE.put(36, BarcodeSymbology.MICRO_PDF);
        SYMBOLOGY_BY_CODE.put(37, BarcodeSymbology.GS1_DATABAR_OMNI_DIRECTIONAL);
        SYMBOLOGY_BY_CODE.put(38, BarcodeSymbology.GS1_DATABAR_LIMITED);
        SYMBOLOGY_BY_CODE.put(39, BarcodeSymbology.GS1_DATABAR_EXPANDED);
        SYMBOLOGY_BY_CODE.put(40, BarcodeSymbology.DATA_MATRIX);
        SYMBOLOGY_BY_CODE.put(41, BarcodeSymbology.QR_CODE);
        SYMBOLOGY_BY_CODE.put(42, BarcodeSymbology.MAXI_CODE);
        SYMBOLOGY_BY_CODE.put(74, BarcodeSymbology.AZTEC);

        CODE_BY_SYMBOLOGY = new HashMap<>();
        for (Map.Entry<Integer, BarcodeSymbology> entry: SYMBOLOGY_BY_CODE.entrySet()) {
            CODE_BY_SYMBOLOGY.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Codes with no entry, such as 5 or 0, come back as UNKNOWN rather than null.
     */
    public static BarcodeSymbology getValue(int code) {
        BarcodeSymbology barcodeSymbology = SYMBOLOGY_BY_CODE.get(code);
        return barcodeSymbology == null ? BarcodeSymbology.UNKNOWN : barcodeSymbology;
    }

    /**
     * The Integer from the reverse table is unboxed, so a symbology with no code, UNKNOWN
     * included, throws NullPointerException here instead of returning a sentinel.
     */
    public static int getValue(BarcodeSymbology symbology) {
        return CODE_BY_SYMBOLOGY.get(symbology);
    }

}

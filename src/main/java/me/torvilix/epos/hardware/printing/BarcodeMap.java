package me.torvilix.epos.hardware.printing;

import java.util.HashMap;

/**
 * For PLUs with several barcodes: the barcode that matched the last scan, by PLU id. The tickets
 * print it instead of the PLU's first barcode.
 */
public class BarcodeMap {
    public static HashMap<Long, String> pluMap = new HashMap<>();
}

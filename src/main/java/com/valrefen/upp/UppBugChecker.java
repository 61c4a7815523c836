package com.valrefen.upp;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.SemanticVersion;

/**
 * Version checks and workarounds for UPP firmware behavior.
 */
public final class UppBugChecker {
    /**
     * Versions are compared as parsed semantic versions, so "06.80.00" orders after "06.00.00".
     */
    private static final SemanticVersion V6 = SemanticVersion.parse("06.00.00");
    private static final SemanticVersion V6_80 = SemanticVersion.parse("06.80.00");

    private UppBugChecker(){}

    /**
     * Adds a delay after a bad card insert: 500 ms on UPP 6 and later, 50 ms otherwise.
     */
    public static void delayForBadInsert(UppContext context) {
        // A null version or an RBA device takes the 50 ms path.
        context.addDelay(isUppVersion6(context) ? 500 : 50);
    }

    /**
     * RBA devices never count as UPP 6 here, whatever version they report.
     */
    private static boolean isUppVersion6(UppContext context) {
        return !context.isRbaDevice() && context.getVersion() != null && context.getVersion().compareTo(V6) >= 0;
    }

    /**
     * True for non-RBA devices running UPP 6.80 or later.
     */
    public static boolean isUppVersion6_80(UppContext context) {
        return !context.isRbaDevice() && context.getVersion() != null && context.getVersion().compareTo(V6_80) >= 0;
    }

    public static void requiresSecondCancelRFID(UppContext context) throws PoiLibFailureException {
        // Sends an additional cancel on UPP 6 and later firmware.
        if(isUppVersion6(context)){
            // May throw PoiLibFailureException from the write; non-RBA devices below version 6 and
            // devices with a null version send nothing.
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        }
    }
}

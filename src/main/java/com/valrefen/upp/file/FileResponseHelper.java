/*
 * Checks the status byte that starts a file write response. Success and abort return normally;
 * each other listed code throws PoiLibFailureException with its own message, as does any unknown
 * byte.
 */
package com.valrefen.upp.file;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppMessage;

public class FileResponseHelper {

    /**
     * Helper method to check for errors in a file write response
     */
    public static void validateResponse(final UppMessage message) throws PoiLibFailureException {
        // The first byte is compared against ASCII digit codes, so a byte of 48 ('0') means
        // success.
        switch (message.getFirstByte()) {
            case SUCCESS_STATUS: {
                break;
            }
            case OUT_OF_ORDER_STATUS: {
                throw new PoiLibFailureException("FILE WRITE: Response out of order error!");
            }
            case FILE_INPUT_OUTPUT_ERROR: {
                throw new PoiLibFailureException("FILE WRITE: File input output error!");
            }
            case DATA_ERROR: {
                throw new PoiLibFailureException("FILE WRITE: Data error!");
            }
            case DISALLOWED_DURING_TRANSACTION: {
                throw new PoiLibFailureException("FILE WRITE: Disallowed during transaction!");
            }
            case ERROR_UNZIPPING_FILE: {
                throw new PoiLibFailureException("FIlE WRITE: Error unzipping file!");
            }
            // Abort returns exactly like success, so this method alone does not tell the two
            // apart.
            case ABORT_CURRENT_FILE: {
                break;
            }
            // Unlisted bytes such as '4' land here and are reported by numeric value, e.g. 52.
            default: {
                throw new PoiLibFailureException("FILE WRITE: Unknown status byte: " + message.getFirstByte());
            }
        }
    }

    /**
     * Char literals widen to their ASCII codes, 48 to 57, not the digit values 0 to 9.
     */
    private static final int SUCCESS_STATUS = '0';
    private static final int OUT_OF_ORDER_STATUS = '1';
    private static final int FILE_INPUT_OUTPUT_ERROR = '2';
    private static final int DATA_ERROR = '3';
    private static final int DISALLOWED_DURING_TRANSACTION = '7';
    private static final int ERROR_UNZIPPING_FILE = '8';
    private static final int ABORT_CURRENT_FILE = '9';
}

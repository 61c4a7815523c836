package me.torvilix.epos;

/**
 * ESC/POS command bytes for the receipt and kitchen printers. The print handlers add these blocks
 * between their text blocks; PrintQueueHandler sends them as they are.
 */
public class ESCUtil {

    public static final byte ESC = 0x1b;
    public static final byte GS = 0x1d;
    public static final byte DLE = 0x10;
    public static final byte EOT = 0x04;
    public static final byte LF = 0x0a;

    /** ESC @ : resets the printer to its power-on state. */
    public static final byte[] HW_INIT = {ESC, '@'};

    /** DLE EOT 4 : asks the printer for its roll paper sensor status (one status byte back). */
    public static final byte[] TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = {DLE, EOT, 4};

    /** ESC t 19 : code page 858, which holds the euro sign at 0xD5. */
    public static final byte[] SELECT_EURO_CODE = {ESC, 't', 19};
    /**
     * The same three bytes as SELECT_EURO_CODE, as text that can be inserted into print strings.
     * All three are below 0x80, so an ASCII-compatible charset encodes them unchanged.
     */
    public static final String SELECT_EURO_CODE_STR = new String(new char[]{(char) ESC, 't', (char) 19});

    /** ESC t 0 : code page 437, which holds the pound sign at 156 (see HardwareManager.replacePound). */
    public static final byte[] SELECT_POUND_CODE = {ESC, 't', 0};

    /** GS B n : white on black printing on / off. */
    public static final byte[] INVERTED_COLOR_ON = {GS, 'B', 1};
    public static final byte[] INVERTED_COLOR_OFF = {GS, 'B', 0};

    /**
     * The same bytes as HW_INIT, but a new array on each call, so a caller may change it freely.
     */
    public static byte[] init_printer() {
        return new byte[]{ESC, '@'};
    }

    /**
     * ESC a n: 0 aligns left, 1 centre, 2 right.
     */
    public static byte[] alignLeft() {
        return new byte[]{ESC, 'a', 0};
    }

    public static byte[] alignCenter() {
        return new byte[]{ESC, 'a', 1};
    }

    public static byte[] alignRight() {
        return new byte[]{ESC, 'a', 2};
    }

    /**
     * ESC E n: 1 turns emphasised (bold) on, 0 turns it off.
     */
    public static byte[] boldOn() {
        return new byte[]{ESC, 'E', 1};
    }

    public static byte[] boldOff() {
        return new byte[]{ESC, 'E', 0};
    }

    /** ESC - 2 : underline two dots thick. */
    public static byte[] underlineWithTwoDotWidthOn() {
        return new byte[]{ESC, '-', 2};
    }

    public static byte[] underlineOff() {
        return new byte[]{ESC, '-', 0};
    }

    /**
     * GS ! n : character size. 1 is normal, 2 double height, 3 double width, 4 and above double
     * width and height.
     */
    public static byte[] fontSizeSetBig(int num) {
        // The high nibble doubles the width and the low nibble doubles the height. Zero and
        // negative values also fall to the default, which is double width and height.
        byte size;
        switch (num) {
            case 1:
                size = 0x00;
                break;
            case 2:
                size = 0x01;
                break;
            case 3:
                size = 0x10;
                break;
            default:
                size = 0x11;
                break;
        }
        return new byte[]{GS, '!', size};
    }

    /** num line feeds. */
    public static byte[] nextLine(int num) {
        // Zero or a negative count gives an empty array, not an exception.
        byte[] result = new byte[Math.max(num, 0)];
        for (int i = 0; i < result.length; i++) {
            result[i] = LF;
        }
        return result;
    }

    /** GS V 66 n : feeds to the cutter and cuts partially. */
    public static byte[] feedPaperCutPartial() {
        // Function B with n = 0: no extra feed beyond the cutter position.
        return new byte[]{GS, 'V', 66, 0};
    }
}

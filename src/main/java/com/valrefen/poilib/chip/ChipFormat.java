package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.Hex;

import java.nio.charset.StandardCharsets;

public enum ChipFormat {

    /** Fixed length ASCII. */
    DEFAULT(AsciiFormatter.INSTANCE),

    /** Fixed length Secret data. */
    SECRET(SecretFormatter.INSTANCE),

    /** BCD-encoded (digits in nybbles), 2 digits. */
    BCD_2(BcdFormatter.INSTANCE_BCD_2),

    /** BCD-encoded (digits in nybbles), 3 digits. */
    BCD_3(BcdFormatter.INSTANCE_BCD_3),

    /** BCD-encoded (digits in nybbles), 6 digits. */
    BCD_6(BcdFormatter.INSTANCE_BCD_6),

    /** BCD-encoded (digits in nybbles), 12 digits. */
    BCD_12(BcdFormatter.INSTANCE_BCD_12),

    /** Variable length BCD-encoded nybble bytes. */
    BCD_VARIABLE(BcdVarFormatter.INSTANCE),

    /** Binary data. */
    BINARY(BinFormatter.INSTANCE),

    /** Fixed length ASCII. */
    ASCII_2(AsciiFormatter.INSTANCE),

    /** Variable length ASCII. */
    ASCII_VARIABLE(AsciiFormatter.INSTANCE),

    /** Fixed length ASCII, with surrounding whitespace trimmed. */
    ASCII_TRIM(AsciiFormatter.INSTANCE_TRIM);

    private final ChipFormatter formatter;

    ChipFormat(ChipFormatter formatter) {
        this.formatter = formatter;
    }

    public ChipFormatter getFormatter() {
        return formatter;
    }

    public String format(ChipTag chipTag) {
        return formatter.getStringValue(chipTag);
    }

    /**
     * Returns the ASCII digit for the high nybble, for example 0x47 gives '4'.
     */
    private static byte firstFourBitsAsDigit(byte thisByte) {
        //Shift the thisByte to the right so the first 4 bits are in the last 4 bits
        //The highest 4 bits are zero'd out and the lowest 4 bits are the first 4 bits of the thisByte
        byte thisBytesLeftDigitBeforeAdded0xF0 = (byte) (thisByte >> 4 & 0x0F);
        //Add 48 (same as x30) to the left 4 bits of the thisByte to be between the range of 48 (digit 0) and 57 (digit 9)
        return (byte) (thisBytesLeftDigitBeforeAdded0xF0 | 0x30);
    }

    /**
     * Returns the ASCII digit for the low nybble; nybbles A to F give ':' to '?', which checkDigit
     * rejects.
     */
    private static byte lastFourBitsAsDigit(byte thisByte) {
        byte thisBytesRightDigitBeforeAdded0xF0 = (byte) (thisByte & 0x0F);
        return (byte) (thisBytesRightDigitBeforeAdded0xF0 | 0x30);
    }

    private static void checkDigit(byte digit) {
        // OR-ing with 0x30 always yields at least '0', so only the upper bound needs checking.
        if (digit > (byte) '9') {
            //An invalid digit! Must be between 48 (digit 0) and 57 (digit 9)
            throw new IllegalArgumentException("Received non-digit byte: ");
        }
    }

    /**
     * Converts a chip tag value into a readable string.
     */
    public interface ChipFormatter {
        String getStringValue(ChipTag tag);
    }

    /**
     * Binary data, shown as hex.
     */
    public static final class BinFormatter implements ChipFormatter {
        public static final BinFormatter INSTANCE = new BinFormatter();

        private BinFormatter() {
        }

        /**
         * Returns a readable string representation of the given value.
         */
        @Override
        public String getStringValue(ChipTag tag) {
            if (tag == null) {
                throw new IllegalArgumentException("ChipTag cannot be null!");
            }
            return Hex.encode(tag.getValue(), ' ');
        }
    }

    /**
     * Secret tags; the value is never shown.
     */
    public static final class SecretFormatter implements ChipFormatter {
        public static final SecretFormatter INSTANCE = new SecretFormatter();
        private static final String SECRET = "SECRET";

        private SecretFormatter() {
        }

        @Override
        public String getStringValue(ChipTag tag) {
            return SECRET;
        }
    }

    /**
     * BCD-encoded numbers with a known number of digits (2, 3, 6 and 12 digits).
     */
    public static final class BcdFormatter implements ChipFormatter {
        public static final BcdFormatter INSTANCE_BCD_2 = new BcdFormatter(2);
        public static final BcdFormatter INSTANCE_BCD_3 = new BcdFormatter(3);
        public static final BcdFormatter INSTANCE_BCD_6 = new BcdFormatter(6);
        public static final BcdFormatter INSTANCE_BCD_12 = new BcdFormatter(12);
        private final int len;

        private BcdFormatter(int len) {
            if (len <= 0) {
                throw new IllegalArgumentException("Must have positive length!");
            }
            this.len = len;
        }

        /**
         * Returns a readable string representation of the given value.
         */
        @Override
        public String getStringValue(ChipTag tag) {
            if (tag == null) {
                throw new IllegalArgumentException("ChipTag cannot be null!");
            }
            byte[] lowBytes = tag.getValue();
            StringBuilder valStr = new StringBuilder();

            // There are (len+1)/2 bytes in the value for len digits
            int numBytes = (len + 1) >> 1;
            if (numBytes != lowBytes.length) {
                throw new IllegalArgumentException("Expected value to be " + numBytes + " bytes, got " + lowBytes.length + " bytes!");
            }

            //If this is an odd length, treat the lower 4 bits of the first byte as a digit
            int startPos = 0;
            if ((len & 1) != 0) {
                // With an odd digit count the first byte holds one digit, so its high nybble must
                // be zero; for BCD_3 the bytes 0x08 0x40 give "840".
                if (lowBytes[0] < 0 || lowBytes[0] > 0x0F) {
                    throw new IllegalArgumentException("Length is odd, but upper first four of byte is nonzero!");
                }

                byte rightDigitThatExists = lastFourBitsAsDigit(lowBytes[0]);
                checkDigit(rightDigitThatExists);
                valStr.append((char) rightDigitThatExists);
                startPos = 1;
            }

            //Iterate each byte that contains a 2 digit number and unpack it into two digit characters
            int currentIntIndex = startPos;
            while (currentIntIndex < lowBytes.length) {
                byte thisByte = lowBytes[currentIntIndex];

                //Get a digit from the first 4 bits of the given byte
                byte leftDigit = firstFourBitsAsDigit(thisByte);
                checkDigit(leftDigit);
                valStr.append((char) leftDigit);

                //Get a digit from the last 4 bits of the given byte
                byte rightDigit = lastFourBitsAsDigit(thisByte);
                checkDigit(rightDigit);
                valStr.append((char) rightDigit);

                currentIntIndex++;
            }

            return valStr.toString();
        }
    }

    /**
     * BCD-encoded nybble digits within the bytes of variable length.
     * <p>
     * String representation is the digits, with a trailing 0xF filler nybble dropped.
     */
    public static final class BcdVarFormatter implements ChipFormatter {
        public static final BcdVarFormatter INSTANCE = new BcdVarFormatter();

        private BcdVarFormatter() {
        }

        /**
         * Returns a readable string representation of the given value.
         */
        @Override
        public String getStringValue(ChipTag tag) {
            if (tag == null) {
                throw new IllegalArgumentException("ChipTag cannot be null!");
            }
            byte[] lowBytes = tag.getValue();
            int bcdLen = lowBytes.length << 1;

            //Check to see if the number of digits in the string is odd.
            //If it is, reduce the length by 1 because the last byte puts a 0xF filler in the last 4 bits
            byte lastByte = lowBytes[lowBytes.length - 1];
            int lastByteGetsRemovedByteTheRightFourBitsAreNull = lastByte & 0x0F;
            if (lastByteGetsRemovedByteTheRightFourBitsAreNull == 0xF) {
                bcdLen--;
            }

            StringBuilder valStr = new StringBuilder(bcdLen);


            //Iterate over each byte
            //Convert each byte into two digits and add it to the string
            //Stop if the last 4 bits of the lastByte are the filler
            int currentIntIndex = 0;
            //`currentIntIndex < lowBytes.length` ensures we don't go past the end of the array
            while (currentIntIndex < lowBytes.length) {
                byte thisByte = lowBytes[currentIntIndex];

                //Get two digits from the byte
                byte leftDigit = firstFourBitsAsDigit(thisByte);
                checkDigit(leftDigit);
                valStr.append((char) leftDigit);

                byte rightDigit = lastFourBitsAsDigit(thisByte);
                //Check if the last nybble is the filler. If it is, don't add to the string.
                if (rightDigit != (byte) '?' || valStr.length() != bcdLen) {
                    checkDigit(rightDigit);
                    valStr.append((char) rightDigit);
                } else {
                    break;    // Found filler, abort.
                }
                currentIntIndex++;
            }

            return valStr.toString();
        }
    }

    /**
     * ASCII strings within the bytes of fixed length.
     * <p>
     * Surrounding whitespace can be trimmed.
     */
    public static final class AsciiFormatter implements ChipFormatter {
        public static final AsciiFormatter INSTANCE = new AsciiFormatter(false);
        public static final AsciiFormatter INSTANCE_TRIM = new AsciiFormatter(true);
        private final boolean trim;

        private AsciiFormatter(boolean trim) {
            this.trim = trim;
        }

        /**
         * Returns a readable string representation of the given value.
         */
        @Override
        public String getStringValue(ChipTag tag) {
            if (tag == null) {
                throw new IllegalArgumentException("ChipTag cannot be null!");
            }
            // Bytes outside ASCII are decoded to the replacement character rather than throwing.
            String value = new String(tag.getValue(), StandardCharsets.US_ASCII);
            return trim ? value.trim() : value;
        }
    }
}

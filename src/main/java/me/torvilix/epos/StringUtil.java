/*
 * Sizes strings to a fixed width counted in bytes of the platform default charset, for laying out
 * fixed-column text. The left, right and center variants trim from different ends and pad with
 * spaces or a caller's fill string. The shared static CSVMODE flag changes the left and right
 * variants for every caller at once: they skip sizing and only add a comma. The center variants
 * ignore the flag. Helpers also cut text to a byte limit, count single-byte characters and format
 * a rate as a percentage.
 */
package me.torvilix.epos;

import java.io.Serializable;

public class StringUtil implements Serializable {
    /**
     * Global switch read on every left/right call; while true, the width and fill arguments are
     * ignored and a null word yields "null," or ",null" through string concatenation.
     */
    public static boolean CSVMODE = false;
    public static final int LEADING = 0;
    public static final int TRAILING = 1;

    public StringUtil() {
    }
    /**
     * Truncates from the end, one character at a time, until the byte length fits, then appends
     * spaces. For example, ("abc", 5) gives "abc  " and ("abcdef", 4) gives "abcd"; a negative
     * size returns the word unchanged, even null.
     */
    public static String leftAdjust(String word, int size) {
        if(CSVMODE) {
            return word +",";
        }
        if(size < 0){
            return word;
        }
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(0, result.length() - 1);
        }

        if (result.getBytes().length < size) {
            int paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = result + " ";
            }
        }
        return result;
    }
    
    /**
     * Same steps as the three-argument leftAdjust. The pad count is the byte shortfall, taken
     * once, so a fill longer than one byte adds that many copies rather than that many bytes.
     */
    public static String leftAdjust2(String word, int size, String fill) {
        if(CSVMODE) {
            return word +",";
        }
        if(size < 0){
            return word;
        }
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(0, result.length() - 1);
        }

        if (result.getBytes().length < size) {
            int paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = result + fill;
            }
        }
        return result;
    }

    public static String leftAdjust(String word, int size, String fill) {
        if(CSVMODE) {
            return word +",";
        }
        if(size < 0){
            return word;
        }
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.getBytes().length < size) {
            int paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = result + fill;
            }
        }
        return result;
    }

    /**
     * Keeps the end of the word by dropping leading characters, then prepends fill. For example,
     * ("12345", 3, "0") gives "345" and ("7", 3, "0") gives "007". Unlike the left variants, there
     * is no early return for a negative size.
     */
    public static String rightAdjust(String word, int size, String fill) {
        if(CSVMODE) {
            return  ","+word;
        }
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(1);
        }
        if (result.getBytes().length < size) {
            int paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = fill + result;
            }
        }
        return result;
    }

    public static String rightAdjust(String word, int size) {
        if(CSVMODE) {
            return  ","+word;
        }
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(1);
        }
        if (result.getBytes().length < size) {
            int paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = " " + result;
            }
        }
        return result;
    }

    /**
     * Puts half the byte shortfall, rounded down, on the left, then recomputes the shortfall from
     * the new length and fills the rest on the right. For example, "ab" at size 5 gets 1 fill
     * before and 2 after.
     */
    public static String centerAdjust(String word, int size, String fill) {
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.getBytes().length < size) {
            int paddingSize = (size - result.getBytes().length) / 2;
            for (int j = 0; j < paddingSize; j++) {
                result = fill + result;
            }
            paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = result + fill;
            }
        }
        return result;
    }

    public static String centerAdjust(String word, int size) {
        String result = word;
        if (result == null) {
            result = "";
        }
        while (result.getBytes().length > size) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.getBytes().length < size) {
            int paddingSize = (size - result.getBytes().length) / 2;
            for (int j = 0; j < paddingSize; j++) {
                result = " " + result;
            }
            paddingSize = size - result.getBytes().length;
            for (int j = 0; j < paddingSize; j++) {
                result = result + " ";
            }
        }
        return result;
    }

    /**
     * count the characters that take a single byte in the default charset
     */
    public static int getAlphaLength(String input){
        int length = 0;
        for(int i = 0; i < input.length(); i++){
            String c = input.substring(i, i + 1);
            if(c.getBytes().length == 1){
                length++;
            }
        }
        return length;
    }

    /**
     * Returns the longest prefix whose default-charset encoding fits in the given number of bytes.
     * Trimming always removes a whole char from the end.
     */
    public static String chopForBytes(String name, int bytes) {
        // Compares the byte length with the byte limit, so text that already fits is returned
        // whole.
        if (name.getBytes().length <= bytes) {
            return name;
        }
        // Takes at most bytes characters first, then trims until the byte length fits.
        String ex = name.substring(0, Math.min(bytes, name.length()));
        if (ex.getBytes().length > bytes) {
            while (ex.getBytes().length> bytes) {
                ex = ex.substring(0, ex.length() - 1);
            }
        }
        return ex;
    }

    /**
     * Uses Java's double-to-string conversion, so 12.5 gives "12.5%" and 10 gives "10.0%".
     */
    public static String getPer(double rate) {
        return rate  + "%";
    }

    public static void main(String[] args) {
    }

}

/*
 * Holds one immutable BIN range row: its numeric bounds, length limits, check value, card details
 * and entry name. The nested builder collects the values column by column, and build() passes them
 * to the constructor, which trims and parses the bounds. The trimmed bound strings are kept beside
 * the parsed ints because BinMap buckets mappings by the start string's length and matches
 * prefixes by comparing strings.
 */
package com.valrefen.binmap;

import java.util.Objects;

public final class BinMapping {
    private final int start;
    private final int end;
    private final int minLen;
    private final int maxLen;
    private final int check;
    private final String cardType;
    private final String issuerName;
    private final Integer posiTouchValue;
    private final String entryName;
    /**
     * These keep the trimmed text exactly as given, including any trailing colon on endStr,
     * because BinMap compares prefixes against them lexicographically rather than numerically.
     */
    private final String startStr;
    private final String endStr;

    public BinMapping(String start, String end, int minLen, int maxLen, int check, String cardType,
                      String issuerName, Integer posiTouchValue, String entryName) {
        this.startStr = start.trim();
        this.endStr = end.trim();

        this.start = Integer.parseInt(this.startStr);
        // A trailing colon is removed only before parsing to an int. The colon stays in endStr, so
        // a prefix "4599" compares below "4599:" and matches, while against a plain "4599" the
        // comparison is not below and it does not match.
        if (this.endStr.endsWith(":")) {
            this.end = Integer.parseInt(this.endStr.substring(0, this.endStr.length() - 1));
        } else {
            this.end = Integer.parseInt(this.endStr);
        }

        this.minLen = minLen;
        this.maxLen = maxLen;
        this.check = check;
        this.cardType = cardType;
        this.issuerName = issuerName;
        this.posiTouchValue = posiTouchValue;
        // A null entry name becomes an empty string, so getEntryName never returns null.
        this.entryName = (entryName != null) ? entryName : "";
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }

    public int getMinLen() {
        return minLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public int getCheck() {
        return check;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public Integer getPosiTouchValue() {
        return posiTouchValue;
    }

    public String getEntryName() {
        return entryName;
    }

    String getStartStr() { return startStr; }

    String getEndStr() { return endStr; }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof BinMapping)) {
            return false;
        }

        BinMapping that = (BinMapping) other;
        // The bound strings take no part in equality, so start text "0400" and "400" give equal
        // mappings as long as the other fields match.
        return this.start == that.start
                && this.end == that.end
                && this.minLen == that.minLen
                && this.maxLen == that.maxLen
                && this.check == that.check
                && Objects.equals(this.cardType, that.cardType)
                && Objects.equals(this.issuerName, that.issuerName)
                && Objects.equals(this.posiTouchValue, that.posiTouchValue)
                && Objects.equals(this.entryName, that.entryName);
    }

    @Override
    public int hashCode() {
        // Only start and end are hashed, which agrees with equals because equal mappings share
        // both. For example, start 400000 and end 499999 give 37 * 5 + 400000 = 400185, then
        // 400185 * 37 + 499999 = 15306844.
        int result = 5;
        result = 37 * result + start;
        result = 37 * result + end;
        return result;
    }

    @Override
    public String toString() {
        return "BinMapping{" +
                ", start=" + start +
                ", end=" + end +
                ", minLen=" + minLen +
                ", maxLen=" + maxLen +
                ", check=" + check +
                ", cardType='" + cardType + '\'' +
                ", issuerName='" + issuerName + '\'' +
                ", posiTouchValue=" + posiTouchValue +
                ", entryName='" + entryName + '\'' +
                '}';
    }

    /**
     * Fields that are never set keep Java defaults: 0 for the int fields and null for the
     * references.
     */
    public static class BinMappingBuilder {
        private String start;
        private String end;
        private int minLen;
        private int maxLen;
        private int check;
        private String cardType;
        private String issuerName;
        private Integer posiTouchValue;
        private String entryName;

        /**
         * If start or end was never set, the constructor throws NullPointerException when it trims
         * them. Text that is not numeric throws NumberFormatException.
         */
        public BinMapping build() {
            return new BinMapping(start, end, minLen, maxLen, check,
                    cardType, issuerName, posiTouchValue, entryName);
        }


        public void setStart(String start) {
            this.start = start;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public void setMinLen(int minLen) {
            this.minLen = minLen;
        }

        public void setMaxLen(int maxLen) {
            this.maxLen = maxLen;
        }

        public void setCheck(int check) {
            this.check = check;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public void setIssuerName(String issuerName) {
            this.issuerName = issuerName;
        }

        public void setPosiTouchValue(Integer posiTouchValue) {
            this.posiTouchValue = posiTouchValue;
        }

        public void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }
}

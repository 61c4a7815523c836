package com.valrefen.binmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Parses a tab-separated BIN table whose first line is a header naming the columns in any order.
 */
public final class BinMapParser {

    private static final String TOKEN_DELIM = "\t";
    private static final String LINE_DELIM_1 = "\r\n";
    private static final String LINE_DELIM_2 = "\n";
    private static final String CARRIAGE_RETURN = "\r";

    private static final int DEFAULT_CHECK_VALUE = 0;
    private static final int DEFAULT_MIN_LENGTH_VALUE = 0;
    private static final int DEFAULT_MAX_LENGTH_VALUE = 99;

    private enum BinMappingFields {
        START, END, MIN_LEN, MAX_LEN, CHECK, CARD_TYPE, ISSUER_NAME, POSI_TOUCH_VALUE, ENTRY_NAME, UNKNOWN;

        private static final EnumSet<BinMappingFields> REQUIRED_FIELDS = EnumSet.of(
                BinMappingFields.START,
                BinMappingFields.END,
                BinMappingFields.MIN_LEN,
                BinMappingFields.MAX_LEN,
                BinMappingFields.CHECK,
                BinMappingFields.CARD_TYPE,
                BinMappingFields.ISSUER_NAME);
    }

    /**
     * A null input throws NullPointerException; a table with only a header yields an empty BinMap.
     */
    public static BinMap parse(String binMapString) {
        String[] binMappings;
        // Any carriage return switches the whole input to CRLF splitting, so a file mixing "\n"
        // and "\r\n" keeps stray line breaks inside fields.
        if (binMapString.contains(CARRIAGE_RETURN)) {
            binMappings = binMapString.split(LINE_DELIM_1);
        } else {
            binMappings = binMapString.split(LINE_DELIM_2);
        }
        // Now we have TSV records.
        BinMappingFields[] headers = createHeaderMapping(binMappings[0].split(TOKEN_DELIM));
        // Fails with IllegalArgumentException before any row is parsed when a required column is
        // absent.
        validateNecessaryHeadersExist(headers);
        // We now know that the strings are TSV after the first one, so we can re-use the parser logic for that.
        ArrayList<BinMapping> mappings = new ArrayList<>(binMappings.length - 1);
        for (int i = 1; i < binMappings.length; i++) {
            // Trailing empty lines are dropped by split, but a blank line in the middle reaches
            // createMapping with no start and fails.
            mappings.add(createMapping(headers, binMappings[i].split(TOKEN_DELIM)));
        }

        return new BinMap(mappings);
    }

    private static void validateNecessaryHeadersExist(BinMappingFields[] headers) {
        // Cloned so the shared static set is never emptied by removeAll.
        EnumSet<BinMappingFields> requiredFieldsCopy = BinMappingFields.REQUIRED_FIELDS.clone();
        requiredFieldsCopy.removeAll(Arrays.asList(headers));
        if (!requiredFieldsCopy.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (BinMappingFields binField : requiredFieldsCopy) {
                builder.append(binField).append(" ");
            }
            throw new IllegalArgumentException("Missing the following required binmap headers: " + builder);
        }
    }

    private static BinMappingFields[] createHeaderMapping(String[] headers) {
        BinMappingFields[] result = new BinMappingFields[headers.length];
        for (int i = 0; i < headers.length; i++) {
            // Header matching ignores case; unrecognised columns become UNKNOWN and are skipped
            // per row.
            switch (headers[i].toUpperCase(Locale.ROOT)) {
                case "START":
                    result[i] = BinMappingFields.START;
                    break;
                case "END":
                    result[i] = BinMappingFields.END;
                    break;
                case "MINLEN":
                    result[i] = BinMappingFields.MIN_LEN;
                    break;
                case "MAXLEN":
                    result[i] = BinMappingFields.MAX_LEN;
                    break;
                case "CHECK":
                    result[i] = BinMappingFields.CHECK;
                    break;
                case "CARDTYPE":
                    result[i] = BinMappingFields.CARD_TYPE;
                    break;
                case "ISSUERNAME":
                    result[i] = BinMappingFields.ISSUER_NAME;
                    break;
                case "POSITOUCHVALUE":
                    result[i] = BinMappingFields.POSI_TOUCH_VALUE;
                    break;
                case "ENTRYNAME":
                    result[i] = BinMappingFields.ENTRY_NAME;
                    break;
                default:
                    result[i] = BinMappingFields.UNKNOWN;
                    break;
            }
        }
        return result;
    }

    private static BinMapping createMapping(BinMappingFields[] headers, String[] values) {
        BinMapping.BinMappingBuilder mappingBuilder = new BinMapping.BinMappingBuilder();
        // Short rows leave trailing fields unset; extra values past the header count are ignored.
        final int numRecords = Math.min(headers.length, values.length);
        for (int i = 0; i < numRecords; i++) {
            String value = values[i];

            switch (headers[i]) {
                case START:
                    mappingBuilder.setStart(value);
                    break;
                case END:
                    mappingBuilder.setEnd(value);
                    break;
                case MIN_LEN:
                    // We want to handle a case where our min length is missing, but do not want the entire row to
                    // fail because of it. So we will set a default when it is not provided
                    mappingBuilder.setMinLen(Util.parseIntWithDefault(value, DEFAULT_MIN_LENGTH_VALUE));
                    break;
                case MAX_LEN:
                    // We want to handle a case where our max length is missing, but do not want the entire row to
                    // fail because of it. So we will set a default when it is not provided
                    mappingBuilder.setMaxLen(Util.parseIntWithDefault(value, DEFAULT_MAX_LENGTH_VALUE));
                    break;
                case CHECK:
                    // We want to handle a case where our check value is missing, but do not want the entire row to
                    // fail because of it. So we will set a default when it is not provided
                    mappingBuilder.setCheck(Util.parseIntWithDefault(value, DEFAULT_CHECK_VALUE));
                    break;
                case CARD_TYPE:
                    mappingBuilder.setCardType(value);
                    break;
                case ISSUER_NAME:
                    mappingBuilder.setIssuerName(value);
                    break;
                case POSI_TOUCH_VALUE:
                    // NULL is a valid value for this column, so leave it unset if we cannot parse the value.
                    try {
                        // Any parse failure, including an empty cell, leaves the value null.
                        mappingBuilder.setPosiTouchValue(Integer.parseInt(value));
                    } catch (Exception e) {
                        // Leave the value unset.
                    }
                    break;
                case ENTRY_NAME:
                    mappingBuilder.setEntryName(value);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
        return mappingBuilder.build();
    }
}

/*
 * Decides whether a chip card transaction may offer cashback. isEligibleForCashback first needs
 * device cashback support and the AID, issuer country, terminal country and usage control tags in
 * the map. It then hands off to a configuration check that picks one of the four CashbackConfig
 * AID lists, based on whether the two country codes match and whether a positive base amount is
 * present. The chosen wildcard entries are turned into case-insensitive regexes, and the card's
 * AID text must fully match at least one of them.
 */
package com.valrefen.poilib.cashback;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.chip.ChipTag;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Provides functionality related to cashback.
 */
public final class CashbackHelper {

    /**
     * Private constructor, because the class only offers static methods.
     */
    private CashbackHelper() {

    }
    /**
     * Determines if the specified AID is eligible for cashback.
     * @param poiDevice Device used to start the transaction.
     * @param chipTags Available chip tags.
     * @param paymentOptions Payments details for the transaction.
     * @param forceCashback Whether force cashback is enabled; only logged here.
     * @param cashbackConfig Cashback AID configuration.
     * @param logger Interface for logging.
     * @return True if the AID is eligible for cashback, otherwise false.
     */
    public static boolean isEligibleForCashback(PoiDevice poiDevice,
                                                TreeMap<Integer, ChipTag> chipTags,
                                                PaymentOptions paymentOptions,
                                                boolean forceCashback,
                                                CashbackConfig cashbackConfig,
                                                Logger logger) {
        // Tag ids in the integer form parseTag builds, so the bytes 5F 28 become 0x5F28.
        int AID_TAG = 0x84;
        int ISSUER_COUNTRY_CODE_TAG = 0x5F28;
        int TERMINAL_COUNTRY_CODE_TAG = 0x9F1A;
        int APPLICATION_USAGE_CONTROL_TAG = 0x9F07;

        // Devices without cashback support are rejected before any tag is read.
        if(!poiDevice.getFeatures().supportsCashback()) {
            return false;
        } else {
            ChipTag aid = null;

            if (chipTags != null) {
                aid = chipTags.get(AID_TAG);
            }

            // Without the AID tag there is nothing to match against the configuration, so the
            // answer is false.
            if(aid != null) {
                ChipTag issuerCountryTag = (chipTags != null) ? chipTags.get(ISSUER_COUNTRY_CODE_TAG) : null;
                ChipTag terminalCountryTag = (chipTags != null) ? chipTags.get(TERMINAL_COUNTRY_CODE_TAG) : null;
                ChipTag usageControlTag = (chipTags != null) ? chipTags.get(APPLICATION_USAGE_CONTROL_TAG) : null;
                // The usage control tag only has to be present; its value is not read here.
                if (issuerCountryTag != null && terminalCountryTag != null && usageControlTag != null) {
                    if (isCashbackAllowedByConfiguration(paymentOptions, aid, issuerCountryTag, terminalCountryTag, cashbackConfig)) {
                        // forceCashback does not change the result; it only adds a log line when
                        // cashback is already allowed.
                        if (forceCashback) {
                            logger.e(String.format("Force cashback is enabled for AID %s", aid.getTextValue()));
                        }

                        return true;
                    }
                } else {
                    // Reached when the AID exists but any of the three other tags is missing; the
                    // method then returns false.
                    logger.e("Necessary cashback tags were not found");
                }

                return false;
            } else {
                return false;
            }
        }
    }

    private static boolean isCashbackAllowedByConfiguration(PaymentOptions paymentOptions,
                                                            ChipTag aid,
                                                            ChipTag issuerCountryTag,
                                                            ChipTag terminalCountryTag,
                                                            CashbackConfig cashbackConfig) {
        // Only SALE and ACCOUNT_VERIFY transactions qualify; null payment options or any other
        // transaction type give false.
        if (paymentOptions != null && (paymentOptions.getTransactionType() == PaymentTransactionType.SALE
                || paymentOptions.getTransactionType() == PaymentTransactionType.ACCOUNT_VERIFY)) {
            boolean hasBaseAmount = false;
            BigDecimal baseAmount = paymentOptions.getBaseAmount();

            // A null, zero or negative base amount counts as cashback without purchase, while a
            // base amount of 10.00 selects the with-purchase lists.
            if (baseAmount != null && baseAmount.compareTo(BigDecimal.ZERO) > 0) {
                hasBaseAmount = true;
            }

            // Same issuer and terminal country means a domestic transaction.
            if (Arrays.equals(issuerCountryTag.getValue(), terminalCountryTag.getValue())) {
                // For a domestic transaction, hasBaseAmount chooses between the with-purchase and
                // without-purchase domestic lists. The chosen array must not be null, because
                // generateRegexFromWildcards iterates it directly.
                return matchAidWithRegexes(aid.getTextValue(),
                        hasBaseAmount ? generateRegexFromWildcards(cashbackConfig.getCashbackWithPurchaseDomesticAids()) :
                        generateRegexFromWildcards(cashbackConfig.getCashbackWithoutPurchaseDomesticAids()));
            } else {
                // An international transaction makes the same choice between the two international
                // lists, so differing country codes with no base amount use the without-purchase
                // international AIDs.
                return matchAidWithRegexes(aid.getTextValue(),
                        hasBaseAmount ? generateRegexFromWildcards(cashbackConfig.getCashbackWithPurchaseInternationalAids()) :
                        generateRegexFromWildcards(cashbackConfig.getCashbackWithoutPurchaseInternationalAids()));
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true on the first pattern that matches the whole AID text; an empty pattern array
     * gives false.
     */
    private static boolean matchAidWithRegexes(String tagValue, Pattern[] aidList) {
        for(Pattern e: aidList) {
            if (e.matcher(tagValue).matches()) {
                return true;
            }
        }

        return false;
    }

    private static Pattern[] generateRegexFromWildcards(String[] wildcardList) {
        ArrayList<Pattern> regexList = new ArrayList<>();

        for (String element : wildcardList) {
            // Pattern.quote wraps the entry in \Q...\E so that every character is taken literally.
            String quoted = Pattern.quote(element);
            // Each * closes the literal block, inserts .* and reopens it, so "A0000000031*"
            // becomes ^\QA0000000031\E.*\Q\E$, which matches any AID starting with A0000000031.
            quoted = quoted.replace("*", "\\E.*\\Q");
            quoted = "^" + quoted + "$";
            // Flag 2 is Pattern.CASE_INSENSITIVE, so lower-case hex in either the AID text or the
            // configuration still matches.
            Pattern pattern = Pattern.compile(quoted, 2);
            regexList.add(pattern);
        }

        return regexList.toArray(new Pattern[0]);
    }
}

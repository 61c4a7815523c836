package com.valrefen.upp.mss;

import com.valrefen.binmap.BinMap;
import com.valrefen.binmap.BinMapping;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.CardData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.forms.FormsRequestHelper.FormElement;
import com.valrefen.upp.forms.FormsRequestHelper.FormIdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MultiSensoryHelper {

    private MultiSensoryHelper() {
    }

    /**
     * Parses entries of the form "brand,millis" separated by ";", for example "V,3000;M,2500" maps
     * VISA to MSVISA.K3Z for 3000 ms. Bad entries are logged and skipped, never thrown. A later
     * entry for the same brand replaces an earlier one. The returned map is empty, never null,
     * when the string is null or empty.
     */
    public static Map<CardBrand, MultiSensoryChimeConfig> parseConfig(String configString, Logger logger) {
        Map<CardBrand, MultiSensoryChimeConfig> configMap = new HashMap<>();

        if (StringUtil.isNullOrEmpty(configString)) {
            logger.i("Multi-sensory chime support is DISABLED");
            return configMap;
        }

        for (String entry : configString.split(";")) {
            String[] items = entry.split(",");
            // Entries that do not have exactly two fields are skipped; an empty trailing entry
            // such as the one after "V,3000;" lands here as well.
            if (items.length == 2) {
                // Get card brand
                CardBrand cardBrand;
                String form;
                switch (items[0]) {
                    case "V":
                        cardBrand = CardBrand.VISA;
                        form = "MSVISA.K3Z";
                        break;
                    case "M":
                        cardBrand = CardBrand.MASTERCARD;
                        form = "MSMC.K3Z";
                        break;
                    case "H":
                        cardBrand = CardBrand.AMEX;
                        form = "MSAMEX.K3Z";
                        break;
                    case "D":
                        cardBrand = CardBrand.DISCOVER;
                        form = "MSDISCOVER.K3Z";
                        break;
                    case "J":
                        logger.w("JCB multi-sensory form support not yet implemented");
                        // Inside a switch within a loop, continue moves on to the next entry, so
                        // JCB and UnionPay codes add nothing.
                        continue;
                    case "U":
                        logger.w("China Union Pay multi-sensory form support not yet implemented");
                        continue;
                    default:
                        logger.w("Error: Unknown card brand code: " + items[0]);
                        continue;
                }

                // Get time
                int time;
                try {
                    // Negative or zero values are accepted as they are; only values that are not
                    // numbers are rejected.
                    time = Integer.parseInt(items[1]);
                } catch (Exception e) {
                    logger.e("Display time must be an integer value: " + items[1]);
                    continue;
                }

                logger.d(String.format("Adding multi-sensory chime configuration - Brand: %s; Form: %s; Display time: %d mS",
                        cardBrand.name(), form, time));
                configMap.put(cardBrand, new MultiSensoryChimeConfig(form, time));
            } else {
                logger.w("Invalid multi-sensory chime settings entry: " + entry);
            }
        }

        return configMap;
    }

    /**
     * Returns null when there is no bin map, no mapping for the prefix, no brand enum matching the
     * issuer name, or no configuration for that brand.
     */
    private static MultiSensoryChimeConfig getMultiSensoryConfig(UppContext context, BinMap binMap, String maskedCardNumber) {
        if (binMap == null) {
            return null;
        }
        MultiSensoryChimeConfig result = null;
        BinMapping mapping = binMap.lookupMappingByPrefix(maskedCardNumber);
        if (mapping != null) {
            try {
                // The issuer name must match a CardBrand constant after upper-casing, otherwise
                // valueOf throws; that exception is logged and the result stays null.
                CardBrand cardBrand = CardBrand.valueOf(mapping.getIssuerName().toUpperCase());
                result = context.getMultiSensoryConfigs().get(cardBrand);
            } catch (Exception e) {
                context.getLogger().e(e.getMessage());
            }
        }
        return result;
    }

    /**
     * <p>Display a card-brand specific MSS (multi-sensory solutions) form on pinpad, enabling
     * multiple forms of user feedback (e.g. visual, audio and touch) to be associate with
     * a card brand.</p>
     * <p>Should ONLY be called after a transaction that was approved by the merchant's TPP.</p>
     * @param authorizationStatus the status of the transaction being concluded
     * @return true if a form was displayed; otherwise false
     * @throws PoiLibFailureException if the form request could not be written
     */
    public static boolean displayMultiSensoryTimeForm(UppContext context, BinMap binMap, CardData cardData,
                                                AuthorizationStatus authorizationStatus) throws PoiLibFailureException {
        // If not approved, nothing to do
        if (!authorizationStatus.isApproved()) {
            return false;
        }

        // This is card-brand specific. So get configuration and card brand id
        // may not exist (something we don't have multi-sensory handling for)
        MultiSensoryChimeConfig config = null;
        if (cardData != null) {
            config = getMultiSensoryConfig(context, binMap, cardData.maskedCardNumber());
        }
        if (config != null) {

            List<FormElement> elements = new ArrayList<>();
            // The prompt line value is the text "21", sent as it is.
            FormElement msgLine = new FormElement("PROMPTLINE1", FormIdType.TEXT, String.valueOf(UppConstants.APPROVED_PROMPT_ID));
            elements.add(msgLine);

            context.writeMessage(FormsRequestHelper.createEntryRequest(config.getForm(), elements));

            // Always wait for forms to draw. Otherwise they will not be in a definite state
            // after finish, and we want to leave it blank
            context.addDelay(config.getDisplayTime());
            return true;
        }

        return false;
    }

}

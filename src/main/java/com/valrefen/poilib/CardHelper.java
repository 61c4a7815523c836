package com.valrefen.poilib;

import com.valrefen.binmap.BinMap;
import com.valrefen.binmap.BinMapping;
import com.valrefen.poilib.giftcard.GiveXUtils;
import com.valrefen.poilib.util.StringUtil;

/**
 * Static card helpers; the class is not instantiable.
 */
public final class CardHelper {

	private static final String GIFT_CARD_TYPE = "gc";
	private static final String INTERAC_SERVICE_CODE_1 = "120";
	private static final String INTERAC_SERVICE_CODE_2 = "220";

	private CardHelper() {

	}

	/**
	 * Returns true if the given service code indicates a chip card
	 * 
	 * @param serviceCode
	 *            - Service Code of Track 2 data
	 * @return boolean stating whether or not the service code starts with 2 or 6
	 */
	public static boolean hasChipCardServiceCode(String serviceCode) {
		// Throws on a null or empty service code.
		char firstChar = serviceCode.charAt(0);
		return firstChar == '2' || firstChar == '6';
	}

	/**
	 * Returns true if the given data indicates that the card should be
	 * fall-forward'd from a chip to a swipe
	 * 
	 * @param serviceCode
	 *            - Service Code of Track 2 data
	 * @param fallback
	 *            - true if the card was fallback-read to a swipe
	 * @return boolean stating whether or not the card should fall forward
	 */
	public static boolean shouldFallForwardInterac(String serviceCode, boolean fallback) {
		// Falls forward only when a fallback swipe has an Interac service code of 120 or 220.
		return fallback && isInteracServiceCode(serviceCode);
	}

	public static boolean isInteracServiceCode(String serviceCode) {
		return INTERAC_SERVICE_CODE_1.equals(serviceCode) ||
				INTERAC_SERVICE_CODE_2.equals(serviceCode);
	}

	public static boolean isGiftCard(BinMap binMap, String bin) {

		if (binMap == null) {
			return false;
		}

		// A null mapping or an unmatched BIN counts as not a gift card.
		final BinMapping mapping = binMap.lookupMappingByPrefix(bin);
		if (mapping == null) {
			return false;
		}
		else {
			return mapping.getCardType().equals(GIFT_CARD_TYPE);
		}
	}
	
	public static String createMaskedPan(String pan, char maskingCharacter) {
		// The PAN needs at least 10 characters, otherwise substring throws; a 16-digit PAN gives 6
		// shown, 6 masked and 4 shown.
		final String first6 = pan.substring(0, 6);
		final String last4 = pan.substring(pan.length() - 4);
		final int len = pan.length();

		return createMaskedPan(first6, last4, len, maskingCharacter);
	}
	
	public static String createMaskedPan(String first6, String last4, int len, char maskingCharacter) {
		// For len 16 this is 6; len must be at least 10 for the mask to be empty or longer.
		final int maskLen = len - 6 - 4;
		final String mask = StringUtil.repeat(maskingCharacter, maskLen);
	
		final String maskedPan = String.format("%s%s%s", first6, mask, last4);
		
		return maskedPan;
    }
	
	public static String createMaskedPanGiftcard(String pan){
		if (GiveXUtils.isGiveXGiftCard(pan)) {
			return GiveXUtils.createMaskedPan(pan);
		} else {
			return createMaskedPan(pan, '*');
		}
	}
	
	public static CardBrand getCardBrand(BinMap binMap, String bin) {
		try {
		// A null map, an unmatched BIN, a null issuer or an issuer name that matches no constant
		// all end in UNKNOWN through the catch.
		return CardBrand.valueOf(
						binMap
						.lookupMappingByPrefix(bin)
						.getIssuerName()
						.toUpperCase());
		}
		catch (Exception e) {
			return CardBrand.UNKNOWN;
		}
	}
	
}

package com.valrefen.poilib;

/**
 * Card data read by a device without any encrypted fields; see CardData for the encrypted form.
 */
public interface BasicCardData {
	
	/**
	 * type of card read by the device. The value of the account number can be one of the following three types:
	 * Unencrypted Raw PAN read through the msr or contactless devices.
	 * One-way AES encrypted and tokenized PAN read through emv device.
	 * Two-way encrypted and tokenized PAN (Manually entered).
	 */
	String msrType();
	
	/**
	 * Method to get the POS dependent card entry mode
	 */
	String entryMode();
	
	/**
	 * Returns if the track data returned from this instance is encrypted or not
	 * @return true if the track data is encrypted, false otherwise
	 */
	boolean isEncrypted();
	
	/**
	 * Returns the type of the PAN
	 */
	PoiCardType cardType();

    /**
     * Returns raw MSR data
     *
     */
    RawCardData rawCardData();
	
	/**
	 * Returns the cardholder name on this card if it exists<br>
	 * May be one of:<br>
	 * <li>LAST_SPACE_FIRST<br>
	 * <li>NULL<br>
	 * @return Name as LAST_SPACE_FIRST or NULL
	 */
	String cardHolderName();
	
	/**
	 * Returns the expiry date. A value will be returned for all card types, however the service code can be used to determine whether
	 * the expiry date is correct or not.
	 * Expected format: YYMM
	 * @return expiry date the 4-digit expiry date
	 */
	String expiryDate();
	
	/**
	 * Returns the masked track 1 data of the card.
	 */
	String maskedTrack1();
	
	/**
	 * Returns the masked track 2 data of the card.
	 */
	String maskedTrack2();
	
	/**
	 * Returns the BIN of the card.
	 */
	String bin(); 
	
	/**
	 * Returns whether the card in the track data is interac or not
	 * @return true if the card is identified as interac, false otherwise
	 */
	boolean isInterac();
}

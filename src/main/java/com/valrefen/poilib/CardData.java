package com.valrefen.poilib;

/**
 * Full card data, including encrypted tracks, the KSN and masking.
 */
public interface CardData {

    /**
     * type of card read by the device. The value of the account number can be one of the following three types:
     * Unencrypted Raw PAN read through the msr or contactless devices.
     * One-way AES encrypted and tokenized PAN read through emv device.
     * Two-way encrypted and tokenized PAN (Manually entered).
     */
    String msrType();
    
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
     * Returns the cardholder name on this card if it exists.
     * May be one of: LAST_SPACE_FIRST, LAST_SLASH_FIRST, NULL
     * @return Name as LAST_SPACE_FIRST, LAST_SLASH_FIRST, NULL
     */
    String cardHolderName();
    
    /**
     * Returns the expiry date. A value will be returned for all card types, however the service code can be used to determine whether
     * the expiry date is correct or not.
     */
    String expiryDate();
     
    /**
     * Returns the encrypted card data, where the data was read from an MSR.
     */
    String encryptedTrack1();
    
    /**
     * Returns the encrypted card data, where the data was read from an MSR.
     */
    String encryptedTrack2();
    
    /**
     * Returns the masked card data, where the data was read from an MSR.
     */
    String maskedTrack1();
    
    /**
     * Returns the masked card data, where the data was read from an MSR.
     */
    String maskedTrack2();
    
    /**
     * Returns masked card number.
     */
    String maskedCardNumber();
    
    /**
     * Returns the encryption mode of the card data.
     */
	String encryptionMode();

	/**
	 * Returns the combined encrypted track data.
	 */
	String encryptedTrackCombined();

    /**
     * Returns whether the card has a chip card service code.
     */
    boolean hasChipServiceCode();

    /**
     * Method to get the POS dependent card entry mode
     */
    String entryMode();
    
    /**
     * Returns the KSN of the encrypted card data
     * @return null, or the KSN data
     */
    String ksn();
    
    /**
     * Raw data acquired from the card reader.
     */
    RawCardData rawCardData();
}

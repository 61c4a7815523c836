/*
 * Card data made only of raw reader output plus its read type, entry mode and card type. It always
 * reports unencrypted and not Interac, and returns null for the holder name, expiry, masked tracks
 * and BIN.
 */
package com.valrefen.poilib;

public final class BasicRawCardData implements BasicCardData {
	
	private final String msrType;
	private final String entryMode;
	private final RawCardData rawCardData;
    private final PoiCardType cardType;
	
	/**
	 * Constructs unencrypted basic card data holding only the given raw card data.
	 */
	public BasicRawCardData(String msrType, String entryMode, RawCardData rawCardData, PoiCardType cardType) {
		this.msrType = msrType;
		this.entryMode = entryMode;
		this.rawCardData = rawCardData;
        this.cardType = cardType;
	}

	@Override
	public String msrType() {
		return msrType;
	}

	@Override
	public String entryMode() {
		return entryMode;
	}

	@Override
	public boolean isEncrypted() {
		return false;
	}

    @Override
    public RawCardData rawCardData() {
        return rawCardData;
    }

	@Override
	public PoiCardType cardType() {
		return cardType;
	}

	@Override
	public String cardHolderName() {
		// Nothing is parsed out of the raw data, so these track-derived fields stay null.
		return null;
	}

	@Override
	public String expiryDate() {
		return null;
	}

	@Override
	public String maskedTrack1() {
		return null;
	}

	@Override
	public String maskedTrack2() {
		return null;
	}

	@Override
	public String bin() {
		return null;
	}

	@Override
	public boolean isInterac() {
		return false;
	}
}

/*
 * Mutable settings for one card read: a forced reader mode, whether VAS is on along with its
 * merchant list, and a prompt. Each field stays null or false until its setter is called.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.vas.VasMerchant;

import java.util.List;

public final class CardReadOptions {
	private ForcedReaderMode forcedReader;
	private boolean vasEnabled;
	private String prompt;
	private List<VasMerchant> vasMerchants;

	public ForcedReaderMode getForcedReader() {
		return forcedReader;
	}

	public void setForcedReader(ForcedReaderMode forcedReader) {
		this.forcedReader = forcedReader;
	}

	public boolean isVasEnabled() {
		return vasEnabled;
	}

	public void setVasEnabled(boolean vasEnabled) {
		this.vasEnabled = vasEnabled;
	}
	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * Returns the list exactly as it was set, or null if none was set.
	 */
	public List<VasMerchant> getVasMerchants() {
		return vasMerchants;
	}

	public void setVasMerchants(List<VasMerchant> vasMerchants) {
		this.vasMerchants = vasMerchants;
	}

	public static enum ForcedReaderMode {
		MANUAL_ENTRY, SWIPE, RFID;
	}
}

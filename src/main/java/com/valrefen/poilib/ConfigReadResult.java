package com.valrefen.poilib;

public final class ConfigReadResult {
	public static final class ConfigReadEntry {
		
		private final String key;
		private final String value;
		private final boolean didReadSucceed;
		
		private ConfigReadEntry(String key, String value, boolean didReadSucceed) {
			super();
			this.key = key;
			this.value = value;
			this.didReadSucceed = didReadSucceed;
		}
		
		/**
		 * Only successful entries carry a value; failed ones keep null.
		 */
		public static ConfigReadEntry SuccessEntry(String key, String value) {
			return new ConfigReadEntry(key, value, true);
		}
		
		public static ConfigReadEntry FailureEntry(String key) {
			return new ConfigReadEntry(key, null, false);
		}

		/**
		 * The key that refers to the value
		 */
		public String getKey() {
			return key;
		}

		/**
		 * String representation of the Config Read Entry.
		 * Will be null if the read failed
		 */
		public String getValue() {
			return value;
		}

		public boolean isSuccessfulRead() {
			return didReadSucceed;
		}
	}
	
	private final boolean didReadSucceed;
	private final ConfigReadEntry[] data;
	
	/**
	 * Constructor for Config Read Results
	 * 
	 * @param data a list of ConfigReadEntry's to determine whether or not this config read succeeded
	 */
	public ConfigReadResult(ConfigReadEntry[] data) {
		// One failed entry marks the whole read as failed; an empty array counts as success, and a
		// null one throws.
		this.didReadSucceed = didAllSucceed(data);
		this.data = data;
	}
	
	private boolean didAllSucceed(ConfigReadEntry[] data) {
		for (ConfigReadEntry entry : data) {
			if (!entry.didReadSucceed) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * The entries present in the Config Read Result
	 */
	public ConfigReadEntry[] getData() {
		return data;
	}

	public boolean didReadSucceed() {
		return didReadSucceed;
	}
}

/*
 * A config key paired with the value to write to it.
 */
package com.valrefen.poilib;

public final class ConfigWriteRequest {
	private final String key;
	private String inputValue;
	
	public ConfigWriteRequest(String key, String inputValue) {
		this.key = key;
		this.inputValue = inputValue;
	}
	
	/**
	 * Leaves inputValue null until setInputValue supplies it; the key itself cannot change.
	 */
	public ConfigWriteRequest(String key) {
		this.key = key;
	}

	public void setInputValue(String inputValue) {
		this.inputValue = inputValue;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getInputValue() {
		return inputValue;
	}
}

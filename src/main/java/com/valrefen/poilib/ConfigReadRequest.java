/*
 * Carries the config keys to read, holding the given list as is.
 */
package com.valrefen.poilib;

import java.util.List;

public final class ConfigReadRequest {
	private final List<String> keys;
	
	public ConfigReadRequest(List<String> keys) {
		this.keys = keys;
	}
	
	public List<String> getKeys() {
		return keys;
	}
}

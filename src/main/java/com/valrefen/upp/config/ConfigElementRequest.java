/*
 * Pairs a config ID with the string value to write to it; ConfigRequestHelper reads both when
 * building a config write payload. The one-argument constructor leaves the value null until
 * setInputValue is called.
 */
package com.valrefen.upp.config;

public class ConfigElementRequest {
    private final ConfigId configId;
    private String inputValue;

    public ConfigElementRequest(ConfigId id) {
        this.configId = id;
    }

    public ConfigElementRequest(ConfigId configId, String inputValue) {
        this.configId = configId;
        this.inputValue = inputValue;
    }

    public ConfigId getConfigId() {
        return this.configId;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }
}

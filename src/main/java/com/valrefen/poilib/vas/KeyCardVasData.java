/*
 * VasData tagged KEY_CARD that adds the detected KeyCardType.
 */
package com.valrefen.poilib.vas;

public class KeyCardVasData extends VasData {

    private final KeyCardType keyCardType;

    public KeyCardVasData(String data, KeyCardType type) {
        // The merchant id is always "", so toString leaves it out and prints the card type
        // instead.
        super("", data, VasType.KEY_CARD);

        this.keyCardType = type;
    }

    public KeyCardType getKeyCardType() {
        return keyCardType;
    }

    @Override
    public String toString() {
        return "KeyCardVasData{" +
                "keyCardType=" + keyCardType +
                ", data='" + data + '\'' +
                ", type='" + type.name() + '\'' +
                '}';
    }
}

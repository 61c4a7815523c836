package com.valrefen.upp.config;

/**
 * Abstraction of config ID since some IDs are known but not all are.
 */
public interface ConfigId {
    /**
     * Block and index together identify one config entry; both go on the wire as separate numbers.
     */
    short getBlock();
    short getIndex();
}

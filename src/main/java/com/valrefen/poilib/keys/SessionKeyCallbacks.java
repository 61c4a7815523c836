/*
 * Callbacks used during a session key exchange: load a working key by type, compute a MAC over a
 * block, request keys, and report completion, failure or verification. Any of them may throw
 * PoiLibFailureException.
 */
package com.valrefen.poilib.keys;

import com.valrefen.poilib.PoiLibFailureException;

public interface SessionKeyCallbacks {
    void loadWorkingKey(SessionKeyType keyType, String value) throws PoiLibFailureException;

    void calculateMac(byte[] macBlock) throws PoiLibFailureException;

    void keyExchangeComplete() throws PoiLibFailureException;

    void keyExchangeFailed(String message) throws PoiLibFailureException;

    void requestKeys() throws PoiLibFailureException;

    void verifyComplete(boolean isValid) throws PoiLibFailureException;
}

/*
 * Capability interface that lets a device driver accept an AID-selection callback.
 */
package com.valrefen.poilib.aidselection;

public interface AidSelectionDriver {

    void registerAidSelectionCallback(AidSelectionCallback callback);

}

/*
 * Declares the hooks a host processor supplies around key loading, authorization and MAC blocks;
 * the factory picks one implementation by host name, returning null for unknown names.
 */
package com.valrefen.poilib.host;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;

/**
 * Interface for supporting different host processors between the POI and the POS.
 */
public interface HostSupport
{
    boolean areKeysChanged(HostResponseData data);

    void afterKeyLoad(InteracData interacData, HostResponseData data, boolean checkKcv);

    void beforeKeyExchange(InteracData interacData);

    boolean isFollowupRequired(InteracData interacData);

    void beforeAuthorize(InteracData interacData);

    /**
     * Both authorization hooks return whether to do nothing, retry the transaction or request
     * keys.
     */
    HostSupportAction afterAuthorize(InteracData interacData, HostResponseData data);

    HostSupportAction afterBadAuthResponse(InteracData interacData, HostResponseData data);

    String interacSequenceNumber();

    String getMacTerminalId();

    void onBeforeMacCalculation(InteracData interacData);

    MacCalculator getMacCalculator();
}

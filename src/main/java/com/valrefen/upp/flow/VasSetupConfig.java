/*
 * Carries the VAS mode and merchant list VasConfigState sends to the reader; a null list means no
 * merchants are registered.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.upp.vas.UppVasMode;

import java.util.List;

class VasSetupConfig {
    public final UppVasMode vasMode;
    public final List<VasMerchant> vasMerchantList;

    public VasSetupConfig(UppVasMode vasMode, List<VasMerchant> vasMerchantList) {
        this.vasMode = vasMode;
        this.vasMerchantList = vasMerchantList;
    }
}

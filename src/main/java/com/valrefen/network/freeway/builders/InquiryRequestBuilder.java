/*
 * Builds an inquiry request. The constructor sets an inquiry-type auth service and a gift card
 * with no pin. scannedGiftCard swaps in a scanned account number and marks the POS entry mode as
 * scanned. setDefaultData adds POS data only if some setter created it.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;

/**
 * Builds an inquiry request.
 */
public final class InquiryRequestBuilder extends SubmitServiceRequestBuilder<InquiryRequestBuilder> {

    /**
     * Shared by every instance; only the transaction type is set.
     */
    private static final AuthRequestData INQUIRY_AUTH_REQUEST = AuthRequestData.builder()
            .transType(AuthServiceTransType.INQUIRY).build();

    private PosData.PosDataBuilder posBuilder;

    PosData.PosDataBuilder getLocalPosBuilder() {
        // Created on first use, so a request without a scanned card never gets POS data from this
        // class.
        if(posBuilder == null) posBuilder = PosData.builder();
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        // Building here picks up the entry mode set earlier; when posBuilder is null, pos is left
        // untouched.
        if(posBuilder != null) requestBuilder.pos(posBuilder.build());
    }

    /**
     * Creates a new builder for a simple inquiry request.
     */
    public InquiryRequestBuilder() {
        requestBuilder.ccAuthService(INQUIRY_AUTH_REQUEST);
        requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
    }

    /**
     * Sets a scanned gift card account number.
     *
     * @param accountNumber The scanned account number.
     * @return This builder.
     */
    public InquiryRequestBuilder scannedGiftCard(String accountNumber) {
        // Replaces the constructor's no-pin gift card, so the last card call wins.
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(accountNumber).build());
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /**
     * Only sets the device properties; this class keeps no copy of the flag.
     */
    public InquiryRequestBuilder forceManualEntry(boolean forceManualEntry) {
        devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }

}

package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditRequestData;
import com.valrefen.network.freeway.models.CreditServiceTransType;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PurchaseTotals;

import java.math.BigDecimal;

import lombok.NonNull;

/**
 * Builds a reload request. Defaults to gift card request. Always supply an amount
 */
public final class ReloadRequestBuilder extends SubmitServiceRequestBuilder<ReloadRequestBuilder> {

    private static final CreditRequestData RELOAD_CREDIT_REQUEST = CreditRequestData.builder()
            .transType(CreditServiceTransType.RELOAD).build();

    private PosData.PosDataBuilder posBuilder;

    PosData.PosDataBuilder getLocalPosBuilder() {
        if(posBuilder == null) posBuilder = PosData.builder();
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        if(posBuilder != null) requestBuilder.pos(posBuilder.build());
    }

    /** Creates a new builder for a simple reload request. */
    public ReloadRequestBuilder() {
        requestBuilder.ccCreditService(RELOAD_CREDIT_REQUEST);
        requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
    }

    /**
     * Adds a charge amount to the request.
     *
     * @param amount The amount to add.
     * @return This builder.
     */
    public ReloadRequestBuilder amount(@NonNull BigDecimal amount) {
        requestBuilder.purchaseTotals(PurchaseTotals.builder().chargeAmount(amount).build());
        return this;
    }

    /**
     * Adds a pass (scanned) or pin (manually typed).
     *
     * @param pass The pass or pin.
     * @return This builder.
     */
    public ReloadRequestBuilder pass(String pass) {

        SecretString secretPass = pass != null ? new SecretString(pass) : null;

        CardData card = CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .pass(secretPass).build();

        requestBuilder.card(card);
        return this;
    }

    /**
     * Sets a scanned gift card account number.
     *
     * @param giftCardLeadingDigits The scanned account number.
     * @return This builder.
     */
    public ReloadRequestBuilder scannedGiftCard(String giftCardLeadingDigits) {
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(giftCardLeadingDigits).build());
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    public ReloadRequestBuilder forceManualEntry(boolean forceManualEntry) {
        devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }
}

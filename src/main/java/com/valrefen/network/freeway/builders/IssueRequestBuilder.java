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
 * Builds an issue request. Defaults to gift card request. Always supply an amount.
 */
public final class IssueRequestBuilder extends SubmitServiceRequestBuilder<IssueRequestBuilder> {

    /**
     * Shared by every issue builder; it only sets the credit transaction type to issue.
     */
    private static final CreditRequestData ISSUE_CREDIT_REQUEST = CreditRequestData.builder()
            .transType(CreditServiceTransType.ISSUE).build();

    /**
     * Stays null unless a POS field is set, so an unscanned request carries no pos element.
     */
    private PosData.PosDataBuilder posBuilder;

    PosData.PosDataBuilder getLocalPosBuilder() {
        if(posBuilder == null) posBuilder = PosData.builder();
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        // Attaches POS data only when a setter created the builder.
        if(posBuilder != null) requestBuilder.pos(posBuilder.build());
    }

    /** Creates a new builder for a simple issue request. */
    public IssueRequestBuilder() {
        requestBuilder.ccCreditService(ISSUE_CREDIT_REQUEST);
        requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
    }

    /**
     * Adds a charge amount to the request.
     *
     * @param amount The amount to add.
     * @return This builder.
     */
    public IssueRequestBuilder amount(@NonNull BigDecimal amount) {
        // Builds fresh totals holding only the charge amount, replacing any totals set before.
        requestBuilder.purchaseTotals(PurchaseTotals.builder().chargeAmount(amount).build());
        return this;
    }

    /**
     * Adds a pass (scanned) or pin (manually typed).
     *
     * @param pass The pass or pin.
     * @return This builder.
     */
    public IssueRequestBuilder pass(String pass) {
        // A null pass stays null instead of being wrapped, so the card carries no pass.
        SecretString secretPass = pass != null ? new SecretString(pass) : null;
        // Builds a new card with only type and pass, so a scanned account number set before is
        // lost; pass and scannedGiftCard cannot be combined.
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
    public IssueRequestBuilder scannedGiftCard(String giftCardLeadingDigits) {
        // Replaces the whole card, so a pass set earlier by pass() is dropped.
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(giftCardLeadingDigits).build());
        // Marks the entry as scanned; applied to the request only in setDefaultData.
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    public IssueRequestBuilder forceManualEntry(boolean forceManualEntry) {
        devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }
}

/*
 * Builds a gift-card cashout request. The constructor presets an auth service of type CASHOUT and
 * a PIN-less gift card, and capture() optionally adds a basic capture service alongside it. The
 * card setters each build a new card, so pass and scannedGiftCard overwrite one another.
 * setDefaultData attaches POS data only after scannedGiftCard has set the scanned entry mode.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PurchaseTotals;

import java.math.BigDecimal;

import lombok.NonNull;

/**
 * Gift card cashout request builder.
 */
@SuppressWarnings("WeakerAccess")
public final class CashoutRequestBuilder extends SubmitServiceRequestBuilder<CashoutRequestBuilder> {

    /**
     * Static and shared by all builders; it sets only the transaction type.
     */
    private static final AuthRequestData CASHOUT_AUTH_REQUEST = AuthRequestData.builder()
            .transType(AuthServiceTransType.CASHOUT)
            .build();

    /**
     * Created once at class load and reused by every capture() call.
     */
    private static final CaptureRequestData CASHOUT_CAPTURE_REQUEST = CaptureRequestData.basic();

    private PosData.PosDataBuilder posBuilder;

    PosData.PosDataBuilder getLocalPosBuilder() {
        if (posBuilder == null) {
            posBuilder = PosData.builder();
        }
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        // Null unless scannedGiftCard ran, so requests without a scanned card leave the POS data
        // untouched.
        if (posBuilder != null) {
            requestBuilder.pos(posBuilder.build());
        }
    }

    public CashoutRequestBuilder() {
        requestBuilder.ccAuthService(CASHOUT_AUTH_REQUEST);
        requestBuilder.card(GIFT_CARD_REQUEST_NO_PIN);
    }

    /**
     * Sets the amount to cashout
     */
    public CashoutRequestBuilder amount(@NonNull BigDecimal amount) {
        requestBuilder.purchaseTotals(
                PurchaseTotals.builder()
                        .chargeAmount(amount)
                        .build()
        );
        return this;
    }

    /**
     * Sets the card pass
     */
    public CashoutRequestBuilder pass(String passPhrase) {
        // A null pass phrase yields a gift card with no pass rather than an error.
        SecretString secretPass = null;
        if (passPhrase != null) {
            secretPass = new SecretString(passPhrase);
        }

        CardData cardData = CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .pass(secretPass).build();
        this.requestBuilder.card(cardData);
        return this;
    }

    /**
     * Sets the card number stored on the giftCard
     */
    public CashoutRequestBuilder scannedGiftCard(String cardNumber) {
        // Only scanned requests carry the account number here, not in setDefaultData
        this.requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(cardNumber)
                .build());

        // Marks the entry mode as scanned in the lazily created POS builder; that mode reaches the
        // request only through setDefaultData.
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /**
     * Add capture request
     */
    public CashoutRequestBuilder capture() {
        // Without this call the request carries only the cashout auth service; calling it twice
        // just sets the same shared value again.
        this.requestBuilder.ccCaptureService(CASHOUT_CAPTURE_REQUEST);
        return this;
    }

    public CashoutRequestBuilder forceManualEntry(boolean forceManualEntry) {
        this.devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }
}

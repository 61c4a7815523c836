package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditRequestData;
import com.valrefen.network.freeway.models.HealthcareData;
import com.valrefen.network.freeway.models.HotelData;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.RestaurantData;
import com.valrefen.network.freeway.models.TokenCreationRequestData;

import java.net.URL;
import java.util.ArrayList;

import lombok.NonNull;

/** Builds a refund request. Defaults to a basic credit request.
 *
 */
public final class RefundRequestBuilder extends MultiCardTypeRequestBuilder<RefundRequestBuilder> {

    /**
     * Stays null unless a POS field is set, so no pos element is sent otherwise.
     */
    private PosData.PosDataBuilder posBuilder;
    /**
     * Tracks whether the caller supplied credit data, so the default does not overwrite it.
     */
    private boolean requiredDataSet;

    PosData.PosDataBuilder getLocalPosBuilder() {
        if(posBuilder == null) posBuilder = PosData.builder();
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        // Without an explicit credit request a basic one is added, so the refund always has a
        // credit service.
        if(!requiredDataSet) creditRequest(CreditRequestData.basic());
        // Runs after the credit default; POS data is only attached when a setter created the
        // builder.
        if(posBuilder != null) requestBuilder.pos(posBuilder.build());
    }

    /** Creates a new builder for a simple refund request. */
    public RefundRequestBuilder() {
        super();
    }

    /** Creates a new builder for a simple refund request.
     *
     * @param request A base request of refund type to build on.
     * @param url A URL to send to.
     */
    public RefundRequestBuilder(TransactionRequest request, URL url) {
        super(request, url);
    }

    /**
     * Adds a credit request to the request.
     *
     * @param data A credit request.
     * @return This builder.
     */
    public RefundRequestBuilder creditRequest(@NonNull CreditRequestData data) {
        // Set before the service is stored so that setDefaultData skips the basic default.
        requiredDataSet = true;
        requestBuilder.ccCreditService(data);
        return this;
    }

    /** Sets the request id of the initial request.
     * @param requestId The request id.
     * @return This builder.
     */
    public RefundRequestBuilder requestId(@NonNull String requestId) {
        // Links this refund to the original request by its id.
        requestBuilder.orderRequestId(requestId);
        return this;
    }

    /** Adds a gift card card data without a pass or pin.
     *
     * @return This builder.
     */
    public RefundRequestBuilder giftCard() {
        // Goes through setCardType, so it throws if another card was already set.
        return giftCard(null);
    }

    /** Adds a gift card card data and supplies a pass or pin.
     *
     * @param pass The scanned pass or typed pin.
     * @return This builder.
     */
    public RefundRequestBuilder giftCard(String pass) {
        // Called before the card is replaced, so a conflicting second card throws and leaves the
        // current card as it was.
        setCardType(CardType.GIFT_CARD);
        // Unlike the issue and reload builders, the pass goes in as a plain string here.
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .pass(pass).build());
        return this;
    }

    /**
     * Sets a scanned ValreFen QR code.
     *
     * @param valrefenId The scanned id.
     * @return This builder.
     */
    public RefundRequestBuilder scannedQr(String valrefenId) {
        // Throws if any card was set before; only one card type is allowed per refund.
        setCardType(CardType.FREEDOM_QR);
        requestBuilder.card(CardData.builder()
                .cardType(CardType.FREEDOM_QR)
                .accountNumber(valrefenId).build());
        // QR codes are always recorded as scanned entry.
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /**
     * Sets a scanned gift card account number.
     *
     * @param giftCardLeadingDigits The scanned account number.
     * @return This builder.
     */
    public RefundRequestBuilder scannedGiftCard(String giftCardLeadingDigits) {
        // Shares the gift card slot with giftCard(); calling both throws.
        setCardType(CardType.GIFT_CARD);
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(giftCardLeadingDigits).build());
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /** Adds a register number.
     *
     * @param registerNumber The register number
     * @return This builder.
     */
    public RefundRequestBuilder registerNumber(Integer registerNumber) {
        // Creates the POS builder if needed, so the pos element is then sent even without a
        // scanned card.
        getLocalPosBuilder().registerNumber(registerNumber);
        return this;
    }

    /** Adds purchase totals.
     *
     * @param totals Purchase amount info.
     * @return This builder.
     */
    public RefundRequestBuilder purchaseTotals(@NonNull PurchaseTotals totals) {
        requestBuilder.purchaseTotals(totals);
        return this;
    }

    /** Adds billing information.
     *
     * @param billTo Billing info.
     * @return This builder.
     */
    public RefundRequestBuilder billTo(@NonNull BillToData billTo) {
        requestBuilder.billTo(billTo);
        return this;
    }


    /** Adds hotel data.
     * @param hotelData Hotel details
     * @return This builder.
     */
    public RefundRequestBuilder hotelData(@NonNull HotelData hotelData) {
        requestBuilder.hotelData(hotelData);
        return this;
    }

    /** Adds auto rental data.
     * @param autoRentalData Car rental details.
     * @return This builder.
     */
    public RefundRequestBuilder autoRentalData(@NonNull AutoRentalData autoRentalData) {
        requestBuilder.autoRentalData(autoRentalData);
        return this;
    }

    /**
     * Adds restaurant data.
     *
     * @param restaurantData Restaurant details.
     * @return This builder.
     */
    public RefundRequestBuilder restaurantData(@NonNull RestaurantData restaurantData) {
        requestBuilder.restaurantData(restaurantData);
        return this;
    }

    /** Adds healthcare data.
     *
     * @param healthcareData Data about healthcare, if you have it.
     * @return This builder.
     */
    public RefundRequestBuilder healthcareData(@NonNull HealthcareData healthcareData) {
        requestBuilder.healthcareData(healthcareData);
        return this;
    }

    /** Allows the POS to handle unencrypted data.
     *
     * @return This builder.
     */
    public RefundRequestBuilder allowPosToHandleUnencryptedData() {
        devicePropsBuilder.allowPosToHandleUnencryptedData(true);
        return this;
    }

    /**
     * Sets a token as the card, without an expiration date.
     *
     * @param tokenString The token.
     * @return This builder.
     */
    public RefundRequestBuilder token(String tokenString) {
        // Expiration month and year are left null.
        return token(tokenString, null, null);
    }

    /**
     * Sets a token as the card.
     *
     * @param tokenString The token.
     * @param expMonth The expiration month.
     * @param expYear The expiration year.
     * @return This builder.
     */
    public RefundRequestBuilder token(String tokenString, Integer expMonth, Integer expYear) {
        // Throws if a gift card or QR code was already set on this builder.
        setCardType(CardType.TOKEN);
        requestBuilder.card(CardData.builder()
                .cardType(CardType.TOKEN)
                .accountNumber(tokenString)
                .expirationMonth(expMonth)
                .expirationYear(expYear)
                .build());
        return this;
    }

    /**
     * Adds a token creation request.
     *
     * @param data The token creation request.
     * @return This builder.
     */
    public RefundRequestBuilder tokenRequest(@NonNull TokenCreationRequestData data) {
        // Token creation is separate from the card, so it may be combined with any card type.
        requestBuilder.tokenCreateService(data);
        return this;
    }

    /** Populates the list of purchased items
     *
     * @param data The purchased items.
     * @return This builder.
     */
    public RefundRequestBuilder items(@NonNull ArrayList<LineItem> data) {
        // Passes the list on as given; later changes to the list may still affect the request.
        requestBuilder.items(data);
        return this;
    }

    public RefundRequestBuilder forceManualEntry(boolean forceManualEntry) {
        devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }

}

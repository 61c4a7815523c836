package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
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

/** Builds a sale request. Defaults to basic auth and capture requests.
 */
public final class SaleRequestBuilder extends MultiCardTypeRequestBuilder<SaleRequestBuilder> {

    private PosData.PosDataBuilder posBuilder;
    private boolean requiredAuthDataSet;
    private boolean requiredCaptureDataSet;

    PosData.PosDataBuilder getLocalPosBuilder() {
        if(posBuilder == null) posBuilder = PosData.builder();
        return posBuilder;
    }

    @Override
    void setDefaultData() {
        // Basic auth and capture are added only where the caller gave none, so a sale always has
        // both services.
        if(!requiredAuthDataSet) authRequest(AuthRequestData.basic());
        if(!requiredCaptureDataSet) captureRequest(CaptureRequestData.basic());
        // POS data is attached last and only when a setter created the POS builder.
        if(posBuilder != null) requestBuilder.pos(posBuilder.build());
    }

    /** Creates a new builder for a simple sale request. */
    public SaleRequestBuilder() {
        super();
    }

    /** Creates a new builder for a simple sale request.
     *
     * @param request A base request of sale type to build on.
     * @param url A URL to send to.
     */
    public SaleRequestBuilder(TransactionRequest request, URL url) {
        super(request, url);
    }

    /**
     * Adds an auth request to the request.
     *
     * @param data An auth request.
     * @return This builder.
     */
    public SaleRequestBuilder authRequest(@NonNull AuthRequestData data) {
        // Set so that setDefaultData does not replace this auth data with the basic one.
        requiredAuthDataSet = true;
        requestBuilder.ccAuthService(data);
        return this;
    }

    /** Adds purchase totals.
     *
     * @param totals Purchase amount info.
     * @return This builder.
     */
    public SaleRequestBuilder purchaseTotals(@NonNull PurchaseTotals totals) {
        requestBuilder.purchaseTotals(totals);
        return this;
    }

    /** Adds a capture request.
     * @param data Request.
     * @return This builder.
     */
    public SaleRequestBuilder captureRequest(@NonNull CaptureRequestData data) {
        // Set so that setDefaultData does not replace this capture data with the basic one.
        requiredCaptureDataSet = true;
        requestBuilder.ccCaptureService(data);
        return this;
    }

    /** Adds hotel data.
     * @param hotelData Hotel details
     * @return This builder.
     */
    public SaleRequestBuilder hotelData(@NonNull HotelData hotelData) {
        requestBuilder.hotelData(hotelData);
        return this;
    }

    /** Adds auto rental data.
     * @param autoRentalData Car rental details.
     * @return This builder.
     */
    public SaleRequestBuilder autoRentalData(@NonNull AutoRentalData autoRentalData) {
        requestBuilder.autoRentalData(autoRentalData);
        return this;
    }

    /**
     * Adds restaurant data.
     *
     * @param restaurantData Restaurant details.
     * @return This builder.
     */
    public SaleRequestBuilder restaurantData(@NonNull RestaurantData restaurantData) {
        requestBuilder.restaurantData(restaurantData);
        return this;
    }

    /** Adds healthcare data.
     *
     * @param healthcareData Data about healthcare, if you have it.
     * @return This builder.
     */
    public SaleRequestBuilder healthcareData(@NonNull HealthcareData healthcareData) {
        requestBuilder.healthcareData(healthcareData);
        return this;
    }

    /** Enables DCC (dynamic currency conversion).
     *
     * @return This builder.
     */
    public SaleRequestBuilder useDcc() {
        // Only sets a device property; the request's services are not changed.
        devicePropsBuilder.enableDcc(true);
        return this;
    }

    /** Allows the POS to handle unencrypted data.
     *
     * @return This builder.
     */
    public SaleRequestBuilder allowPosToHandleUnencryptedData() {
        devicePropsBuilder.allowPosToHandleUnencryptedData(true);
        return this;
    }

    /** Adds a gift card card data without a pass or pin.
     *
     * @return This builder.
     */
    public SaleRequestBuilder giftCard() {
        // Goes through setCardType, so it throws if another card was already set.
        return giftCard(null);
    }

    /** Adds a gift card card data and supplies a pass or pin.
     *
     * @param pass The scanned pass or typed pin.
     * @return This builder.
     */
    public SaleRequestBuilder giftCard(String pass) {
        // Checked before the card is replaced, so a second card of any type throws and leaves the
        // first in place.
        setCardType(CardType.GIFT_CARD);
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
    public SaleRequestBuilder scannedQr(String valrefenId){
        // Throws if another card was set before; QR entry is always marked as scanned.
        setCardType(CardType.FREEDOM_QR);
        requestBuilder.card(CardData.builder()
                .cardType(CardType.FREEDOM_QR)
                .accountNumber(valrefenId).build());
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /**
     * Sets a scanned gift card account number.
     *
     * @param giftCardLeadingDigits The scanned account number.
     * @return This builder.
     */
    public SaleRequestBuilder scannedGiftCard(String giftCardLeadingDigits) {
        // Uses the same gift card slot as giftCard(); combining the two throws.
        setCardType(CardType.GIFT_CARD);
        requestBuilder.card(CardData.builder()
                .cardType(CardType.GIFT_CARD)
                .accountNumber(giftCardLeadingDigits).build());
        getLocalPosBuilder().entryMode(PosEntryModeType.SCANNED);
        return this;
    }

    /** Adds billing information.
     *
     * @param billTo Billing info.
     * @return This builder.
     */
    public SaleRequestBuilder billTo(@NonNull BillToData billTo) {
        requestBuilder.billTo(billTo);
        return this;
    }

    /** Adds a register number.
     *
     * @param registerNumber The register number
     * @return This builder.
     */
    public SaleRequestBuilder registerNumber(Integer registerNumber) {
        // Creates the POS builder, so the pos element is sent even without scanned entry.
        getLocalPosBuilder().registerNumber(registerNumber);
        return this;
    }

    /**
     * Sets a token as the card, without an expiration date.
     *
     * @param tokenString The token.
     * @return This builder.
     */
    public SaleRequestBuilder token(String tokenString) {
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
    public SaleRequestBuilder token(String tokenString, Integer expMonth, Integer expYear) {
        // Throws if any other card was already set on this sale.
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
    public SaleRequestBuilder tokenRequest(@NonNull TokenCreationRequestData data) {
        // Token creation is separate from the card and may be combined with any card type.
        requestBuilder.tokenCreateService(data);
        return this;
    }

    /** Populates the list of purchased items
     *
     * @param data The purchased items.
     * @return This builder.
     */
    public SaleRequestBuilder items(@NonNull ArrayList<LineItem> data) {
        requestBuilder.items(data);
        return this;
    }

    public SaleRequestBuilder forceManualEntry(boolean forceManualEntry) {
        devicePropsBuilder.forceManualEntry(forceManualEntry);
        return this;
    }

}

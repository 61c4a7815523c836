/*
 * Builds a card authorization request, fresh or seeded from a previous request and URL, by writing
 * each setter's value into the shared request and device-property builders. When authRequest was
 * never called, setDefaultData falls back to a basic auth service, so no setter is mandatory.
 * toSaleBuilder builds this request and hands it, with the URL, to a SaleRequestBuilder preset
 * with a basic capture. The token methods replace the card with a TOKEN-type card.
 */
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
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.RestaurantData;
import com.valrefen.network.freeway.models.TokenCreationRequestData;

import java.net.URL;
import java.util.ArrayList;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class AuthorizationRequestBuilder extends MultiCardTypeRequestBuilder<AuthorizationRequestBuilder> {

	/**
	 * Tracks whether authRequest ran, including the call setDefaultData makes itself.
	 */
	private boolean requiredDataSet;

	public AuthorizationRequestBuilder() {
	}

	public AuthorizationRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		if (!requiredDataSet) { // If not populated with custom auth data
			// Going through authRequest also sets requiredDataSet, so a later pass adds no second
			// default.
			authRequest(AuthRequestData.basic());
		}
	}

	public AuthorizationRequestBuilder authRequest(@NonNull AuthRequestData data) {
		requiredDataSet = true;
		this.requestBuilder.ccAuthService(data);
		return this;
	}

	public AuthorizationRequestBuilder purchaseTotals(@NonNull PurchaseTotals totals) {
		requestBuilder.purchaseTotals(totals);

		return this;
	}

	public AuthorizationRequestBuilder billTo(@NonNull BillToData billTo) {
		requestBuilder.billTo(billTo);

		return this;
	}

	public AuthorizationRequestBuilder hotelData(@NonNull HotelData hotelData) {
		requestBuilder.hotelData(hotelData);
		return this;
	}

	public AuthorizationRequestBuilder autoRentalData(@NonNull AutoRentalData autoRentalData) {
		requestBuilder.autoRentalData(autoRentalData);
		return this;
	}

	public AuthorizationRequestBuilder restaurantData(@NonNull RestaurantData restaurantData) {
		requestBuilder.restaurantData(restaurantData);
		return this;
	}

	public AuthorizationRequestBuilder healthcareData(@NonNull HealthcareData healthcareData) {
		requestBuilder.healthcareData(healthcareData);
		return this;
	}

	public AuthorizationRequestBuilder registerNumber(Integer registerNumber) {
		// Replaces any POS data with a PosData that holds only the register number.
		requestBuilder.pos(PosData.builder().registerNumber(registerNumber).build());
		return this;
	}

	public AuthorizationRequestBuilder useDcc() {
		devicePropsBuilder.enableDcc(true);
		return this;
	}

	public AuthorizationRequestBuilder allowPosToHandleUnencryptedData() {
		devicePropsBuilder.allowPosToHandleUnencryptedData(true);
		return this;
	}

	public SaleRequestBuilder toSaleBuilder() {
		// Calls build() on this builder, so the sale starts from the finished authorization
		// request and keeps the same URL; a basic capture service is then added to the sale
		// builder.
		final SaleRequestBuilder sale = new SaleRequestBuilder(build(), url);
		sale.captureRequest(CaptureRequestData.basic());

		return sale;
	}

	/**
	 * Sets the request to use a token.  This method only creates a card object without expiration date
	 */
	public AuthorizationRequestBuilder token(String token) {
		// Delegates with null month and year, so the token card carries no expiration.
		return this.token(token, null, null);
	}

	/**
	 * Sets the request to use a token.  This method creates a card object with expiration date
	 */
	public AuthorizationRequestBuilder token(String token, Integer expMonth, Integer expYear) {
		// Replaces any earlier card; the token string goes into the account number field under the
		// TOKEN card type.
		this.requestBuilder.card(CardData.builder()
				.cardType(CardType.TOKEN)
				.accountNumber(token)
				.expirationMonth(expMonth)
				.expirationYear(expYear)
				.build());
		return this;
	}

	/**
	 * Add a tokenization request with this authorization request
	 */
	public AuthorizationRequestBuilder tokenRequest(@NonNull TokenCreationRequestData data) {
		// Unlike token, this leaves the card alone and adds a token-creation service next to the
		// auth service.
		this.requestBuilder.tokenCreateService(data);
		return this;
	}

	public AuthorizationRequestBuilder items(@NonNull ArrayList<LineItem> data) {
		requestBuilder.items(data);
		return this;
	}

	public AuthorizationRequestBuilder forceManualEntry(boolean forceManualEntry) {
		this.devicePropsBuilder.forceManualEntry(forceManualEntry);
		return this;
	}


}

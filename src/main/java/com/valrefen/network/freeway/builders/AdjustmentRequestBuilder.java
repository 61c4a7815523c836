/*
 * Builds an adjustment request on the submit-service base, either fresh or seeded from a previous
 * request and its URL. adjustmentRequest is the one required setter: it copies the request ID,
 * totals and auth data into the request and sets the flag that setDefaultData checks. The other
 * setters attach optional industry data, bill-to, line items or a register number.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AdjustmentRequestData;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.HealthcareData;
import com.valrefen.network.freeway.models.HotelData;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.RestaurantData;

import java.net.URL;
import java.util.ArrayList;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class AdjustmentRequestBuilder extends SubmitServiceRequestBuilder<AdjustmentRequestBuilder> {
	/**
	 * Set only by adjustmentRequest; while it is false, setDefaultData throws.
	 */
	private boolean requiredDataSet;

	public AdjustmentRequestBuilder() {
	}

	public AdjustmentRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		// There is no default adjustment, so finishing without adjustmentRequest fails with
		// IllegalStateException.
		if (!requiredDataSet) {
			throw new IllegalStateException("Data required has not been set!");
		}
	}

	/**
	 * Spreads one AdjustmentRequestData over three request fields: requestId becomes the order
	 * request ID, and its totals and auth data fill purchaseTotals and ccAuthService.
	 */
	public AdjustmentRequestBuilder adjustmentRequest(@NonNull AdjustmentRequestData data) {
		requiredDataSet = true;
		this.requestBuilder.orderRequestId(data.requestId());
		this.requestBuilder.purchaseTotals(data.purchaseTotals());
		this.requestBuilder.ccAuthService(data.authRequestData());
		return this;
	}

	public AdjustmentRequestBuilder billTo(@NonNull BillToData billTo) {
		requestBuilder.billTo(billTo);

		return this;
	}

	public AdjustmentRequestBuilder hotelData(@NonNull HotelData hotelData) {
		requestBuilder.hotelData(hotelData);
		return this;
	}

	public AdjustmentRequestBuilder autoRentalData(@NonNull AutoRentalData autoRentalData) {
		requestBuilder.autoRentalData(autoRentalData);
		return this;
	}

	public AdjustmentRequestBuilder restaurantData(@NonNull RestaurantData restaurantData) {
		requestBuilder.restaurantData(restaurantData);
		return this;
	}

	public AdjustmentRequestBuilder healthcareData(@NonNull HealthcareData healthcareData) {
		requestBuilder.healthcareData(healthcareData);
		return this;
	}

	public AdjustmentRequestBuilder registerNumber(Integer registerNumber) {
		// Builds a fresh PosData holding only the register number, replacing any POS data set
		// before.
		requestBuilder.pos(PosData.builder().registerNumber(registerNumber).build());
		return this;
	}

	public AdjustmentRequestBuilder items(@NonNull ArrayList<LineItem> data) {
		requestBuilder.items(data);
		return this;
	}

}

/*
 * Builds a capture request, fresh or seeded from a previous request and URL, writing each setter's
 * value into the shared request builder. If captureRequest is never called, setDefaultData
 * supplies CaptureRequestData.basic(), so a bare builder still yields a capture service. The
 * request ID, totals, DCC payment data, line items and industry blocks are all optional.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AutoRentalData;
import com.valrefen.network.freeway.models.CaptureRequestData;
import com.valrefen.network.freeway.models.DccPaymentRequestData;
import com.valrefen.network.freeway.models.HealthcareData;
import com.valrefen.network.freeway.models.HotelData;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.RestaurantData;

import java.net.URL;
import java.util.ArrayList;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class CaptureRequestBuilder extends SubmitServiceRequestBuilder<CaptureRequestBuilder> {

	/**
	 * Set by captureRequest, including the call setDefaultData makes.
	 */
	private boolean requiredDataSet;

	public CaptureRequestBuilder() {
	}

	public CaptureRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		// Custom capture data set earlier is kept; only a missing one gets the basic default.
		if (!requiredDataSet) {
			captureRequest(CaptureRequestData.basic());
		}
	}

	public CaptureRequestBuilder captureRequest(@NonNull CaptureRequestData data) {
		requiredDataSet = true;
		this.requestBuilder.ccCaptureService(data);
		return this;
	}

	/**
	 * Fills the order request ID field; nothing in this builder checks that it was set.
	 */
	public CaptureRequestBuilder requestId(@NonNull String requestId) {
		this.requestBuilder.orderRequestId(requestId);
		return this;
	}

	public CaptureRequestBuilder purchaseTotals(@NonNull PurchaseTotals totals) {
		requestBuilder.purchaseTotals(totals);
		return this;
	}

	public CaptureRequestBuilder hotelData(@NonNull HotelData hotelData) {
		requestBuilder.hotelData(hotelData);
		return this;
	}

	public CaptureRequestBuilder autoRentalData(@NonNull AutoRentalData autoRentalData) {
		requestBuilder.autoRentalData(autoRentalData);
		return this;
	}

	public CaptureRequestBuilder restaurantData(@NonNull RestaurantData restaurantData) {
		requestBuilder.restaurantData(restaurantData);
		return this;
	}

	public CaptureRequestBuilder healthcareData(@NonNull HealthcareData healthcareData) {
		requestBuilder.healthcareData(healthcareData);
		return this;
	}

	/**
	 * Only attaches the DCC payment data; no DCC flag is set on the device properties here, unlike
	 * useDcc in the authorization builder.
	 */
	public CaptureRequestBuilder dccPaymentInfo(@NonNull DccPaymentRequestData dccPaymentRequestData) {
		requestBuilder.dccPaymentRequestData(dccPaymentRequestData);
		return this;
	}

	public CaptureRequestBuilder items(@NonNull ArrayList<LineItem> data) {
		requestBuilder.items(data);
		return this;
	}

}

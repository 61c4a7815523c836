/*
 * Builds an end-of-day request on the submit-service base, either fresh or from a previous request
 * and URL; eodRequest is its one required setter.
 */
package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.EodRequestData;

import java.net.URL;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class EodRequestBuilder extends SubmitServiceRequestBuilder<EodRequestBuilder> {
	private boolean requiredEodDataSet;

	public EodRequestBuilder() {
	}

	public EodRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		// With no EOD data there is no default, so finishing throws IllegalStateException.
		if (!requiredEodDataSet) {
			throw new IllegalStateException("Data required has not been set!");
		}
	}

	public EodRequestBuilder eodRequest(@NonNull EodRequestData data) {
		requiredEodDataSet = true;
		requestBuilder.eodService(data);
		return this;
	}
}

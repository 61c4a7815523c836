package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.DccRateRequestData;

import java.net.URL;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class DccRateRequestBuilder extends SubmitServiceRequestBuilder<DccRateRequestBuilder> {
	/**
	 * There is no default rate request, so build fails until dccRateRequestData is called.
	 */
	private boolean requiredDataSet;

	public DccRateRequestBuilder() {
	}

	public DccRateRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		if (!requiredDataSet) {
			throw new IllegalStateException("Data required has not been set!");
		}
	}

	public DccRateRequestBuilder dccRateRequestData(@NonNull DccRateRequestData data) {
		requiredDataSet = true;
		this.requestBuilder.dccRateRequestData(data);
		return this;
	}

	/**
	 * This method is a convenience method to avoid the need to call each of the config from a previous
	 * {@link TransactionRequest} on the new {@link TransactionRequest} to be built. This will take the
	 * {@link TransactionRequest} along with its URL from the specified {@link RequestBundle} and copy the
	 * {@link TransactionRequest} config to the current {@link TransactionRequest}, as well as the URL.
	 *
	 * @param previousRequestBundle The config to copy/use for this new {@link TransactionRequest}
	 * @return The current/modified {@link DccRateRequestBuilder} instance
	 */
	public DccRateRequestBuilder copyConfigFromExistingRequestBundle(RequestBundle previousRequestBundle) {
		final TransactionRequest previousRequest = previousRequestBundle.getRequest();
		this.requestBuilder.terminalId(previousRequest.terminalId());
		this.requestBuilder.storeId(previousRequest.storeId());
		this.requestBuilder.esKey(previousRequest.esKey());
		this.requestBuilder.clientMetaData(previousRequest.clientMetaData);
		this.url = previousRequestBundle.getUrl();
		return this;
	}
}

package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.AdminRequestData;
import com.valrefen.network.freeway.models.NetworkData;

import java.net.URL;

import lombok.NonNull;

@SuppressWarnings("WeakerAccess")
public final class AdminRequestBuilder extends SubmitServiceRequestBuilder<AdminRequestBuilder> {
	/**
	 * Admin data has a basic default, but network data has none.
	 */
	private boolean requiredAdminDataSet;
	private boolean requiredNetworkDataSet;

	public AdminRequestBuilder() {
	}

	public AdminRequestBuilder(TransactionRequest previousRequest, URL url) {
		super(previousRequest, url);
	}

	@Override
	void setDefaultData() {
		// Admin data is defaulted before the network check, so a missing network block is the only
		// way this throws.
		if (!requiredAdminDataSet) {
			adminRequest(AdminRequestData.basic());
		}

		if (!requiredNetworkDataSet) {
			throw new IllegalStateException("Data required has not been set!");
		}
	}

	public AdminRequestBuilder adminRequest(@NonNull AdminRequestData data) {
		requiredAdminDataSet = true;
		requestBuilder.adminService(data);
		return this;
	}

	public AdminRequestBuilder networkData(@NonNull NetworkData data) {
		requiredNetworkDataSet = true;
		requestBuilder.networkData(data);
		return this;
	}

	/**
	 * This method is a convenience method to avoid the need to call each of the config from a previous
	 * {@link TransactionRequest} on the new {@link TransactionRequest} to be built. This will take the
	 * {@link TransactionRequest} along with its URL from the specified {@link RequestBundle} and copy the
	 * {@link TransactionRequest} config to the current {@link TransactionRequest}, as well as the URL.
	 *
	 * @param previousRequestBundle The config to copy/use for this new {@link TransactionRequest}
	 * @return The current/modified {@link AdminRequestBuilder} instance
	 */
	public AdminRequestBuilder copyConfigFromExistingRequestBundle(RequestBundle previousRequestBundle) {
		final TransactionRequest previousRequest = previousRequestBundle.getRequest();
		this.requestBuilder.terminalId(previousRequest.terminalId());
		this.requestBuilder.storeId(previousRequest.storeId());
		this.requestBuilder.esKey(previousRequest.esKey());
		this.requestBuilder.clientMetaData(previousRequest.clientMetaData);
		this.url = previousRequestBundle.getUrl();
		return this;
	}
}

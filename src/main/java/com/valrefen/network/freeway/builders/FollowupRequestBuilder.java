package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.FollowupRequestData;

import java.net.URL;

import lombok.NonNull;

/**
 * Builds a followup request.
 */
public final class FollowupRequestBuilder extends MultiCardTypeRequestBuilder<FollowupRequestBuilder> {

    /**
     * One shared instance is handed to every builder, so it must not be changed after
     * construction.
     */
    private static final FollowupRequestData FOLLOWUP_REQUEST_DATA = FollowupRequestData.basic();

    /** Creates a new builder for a simple followup request. */
    public FollowupRequestBuilder() {
        requestBuilder.ccFollowupService(FOLLOWUP_REQUEST_DATA);
    }

    /** Sets the request id of the request being followed up.
     *
     * @param requestId The request id.
     * @return This builder.
     */
    public FollowupRequestBuilder requestId(@NonNull String requestId) {
        requestBuilder.orderRequestId(requestId);
        return this;
    }

    /** Copies the terminal and store id of the request being followed up and sets the url to send to.
     *
     * @param request The request being followed up.
     * @param url The url to send to.
     * @return This builder.
     */
    public FollowupRequestBuilder copyConfigAndUrlData(@NonNull TransactionRequest request, @NonNull URL url) {
        // Only terminal and store id are copied; other fields of the earlier request are not
        // carried over.
        requestBuilder.terminalId(request.terminalId());
        requestBuilder.storeId(request.storeId());
        // Replaces any URL set earlier on this builder; the last call wins.
        this.url = url;
        return this;
    }
}

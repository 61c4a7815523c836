package com.valrefen.network.freeway.interfaces;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.VoidRequestHelperResponse;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.models.VoidServiceReason;

import java.io.File;
import java.net.URL;

/**
 * The public Freeway entry point: sending requests, finalizing and voiding transactions, setting
 * the logger and timeout, and verified downloads.
 */
public interface FreewayApi {

    /**
     * Metadata extension point. Register {@link FreewayApiHook} to add metadata to Freeway calls as needed
     *
     * <pre class="prettyprint">
     * {@code
     * api.setHook(new ExampleHook());
     *
     * class ExampleHook implements FreewayApiHook {
     *
     *     public String beforeRequest(RequestBundle freewayRequest) {
     *         return "a value";
     *     }
     *
     *     public String beforeReversal(RequestBundle snippetRequest) {
     *         return "another value";
     *     }
     * }
     * }
     * </pre>
     *
     * @param hook The metadata hook to use for Freeway calls.
     */
    void setHook(FreewayApiHook hook);


    /**
     * Executes a web api call to the provided {@code freewayRequest} and includes any metadata as provided by
     * {@link FreewayApiHook}; additionally the call will reverse (or void) any duplicate call locally stored by the
     * device.
     * <p>
     *
     * @param freewayRequest It is recommended that the {@link RequestBundle} object be constructed via the
     *                       {@link ApiCallMapper} api
     * @param errorCallbacks Invoke on errors if present
     * @return The parsed {@link TransactionResponse} from the freeway api call
     * @throws Exception Any Exception {@link RetryableCommandException}
     * @see TransactionResponse
     */
    TransactionResponse makeRequest(RequestBundle freewayRequest, FreewayErrorCallbacks errorCallbacks) throws Exception;

    /**
     * Attempts a reversal given the request and transaction responses provided. This is only necessary when confirming final response push notifications were received, otherwise {@link FreewayApi#makeRequest} will reverse
     * on its own.
     *
     * @param originalRequest The original request
     * @param txnResponse     The final response push notifications response
     * @throws Exception If nuances re: making the reversal or if the url is not in the expected format
     */
    void finalizeTransaction(RequestBundle originalRequest, TransactionResponse txnResponse) throws Exception;

    /**
     * @param freewayRequest       The freeway request as built from the api payload mapper
     * @param bypassPreAuthWarning If preauth is detected the transaction will get voided unless this warning is bypassed
     * @param reason               The reason for voiding as specified in {@link VoidServiceReason}
     * @param explanation          Further clarification as to why the specified transaction is being voided as declared by the VoidServiceReason
     */
    VoidRequestHelperResponse voidIncompleteTransaction(RequestBundle freewayRequest, TransactionResponse response, boolean bypassPreAuthWarning, VoidServiceReason reason, String explanation);

    /**
     * Sets a sdk-specific {@link Logger} sink for {@link FreewayApi}
     */
    void setLogger(Logger logger);

    /**
     * Overrides the default request timeout.
     */
    void setTimeout(int milliseconds);

    /**
     * Attempts to download and validate content from the specified url to the specified destination.
     * If the file digests do not match, the download is canceled, and the destination is unmodified.
     *
     * @param resourceLocation The URL of the remote file
     * @param destination      The path to the local file
     * @return true if the content has successfully downloaded and validated, false otherwise
     */
    boolean downloadFile(URL resourceLocation, File destination);
}

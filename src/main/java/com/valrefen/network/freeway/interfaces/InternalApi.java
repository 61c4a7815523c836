/*
 * Extends the public FreewayApi with internal calls. They expose the store-and-forward component
 * and the logger, and they issue reversal, acknowledge and two kinds of store-and-forward
 * requests, each taking a RequestBundle.
 */
package com.valrefen.network.freeway.interfaces;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.io.IOException;
import java.net.URISyntaxException;

public interface InternalApi extends FreewayApi {
    StoreAndForward getStoreAndForward();

    void makeReversalRequest(RequestBundle freewayRequest) throws Exception;

    void makeAcknowledgeRequest(RequestBundle freewayRequest) throws IOException, URISyntaxException;

    TransactionResponse makeRequestForSaf(RequestBundle freewayRequest) throws Exception;

    TransactionResponse makeSafRequest(RequestBundle freewayRequest) throws Exception;

    Logger getLogger();
}

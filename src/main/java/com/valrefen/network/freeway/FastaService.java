/*
 * Lets callers attach a logger and acknowledge a request bundle through an InternalApi.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.InternalApi;

interface FastaService {
    void setLogger(Logger logger);


    void runAcknowledgement(InternalApi internalApi, RequestBundle responseBundle);
}

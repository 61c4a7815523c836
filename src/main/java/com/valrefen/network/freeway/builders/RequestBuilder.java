package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;

import java.net.URL;

/** A general builder interface for {@link com.valrefen.network.freeway.TransactionRequest}.
 */
public interface RequestBuilder {

    /** Builds a {@link com.valrefen.network.freeway.TransactionRequest}.
     *
     * @return Transaction request to send to.
     */
    TransactionRequest build();

    /** Gets the {@link URL} to send to.
     *
     * @return The url to send to.
     */
    URL url();

}

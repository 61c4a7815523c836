package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.CardType;

import java.net.URL;

/** Parent for builders that can accept multiple types of cards.
 *
 * @param <T> The type of the child class.
 */
public abstract class MultiCardTypeRequestBuilder<T extends SubmitServiceRequestBuilder<T>>
        extends SubmitServiceRequestBuilder<T> {

    /**
     * Null until the first card setter runs; a second card setter then throws.
     */
    private CardType cardType = null;

    /** Creates a new builder. */
    MultiCardTypeRequestBuilder() {
        super();
    }

    /** Allow subclasses to copy in config and set URL.
     *
     * @param request The request to copy from.
     * @param url The url to send to.
     */
    MultiCardTypeRequestBuilder(TransactionRequest request, URL url) {
        super(request, url);
    }

    /**
     * Records the card type; only one card type may be set per request.
     *
     * @param cardType The card type being set.
     */
    protected void setCardType(CardType cardType) {
        // A second card of any type, even the same type, throws instead of silently replacing the
        // first.
        if (this.cardType != null) {
            throw new IllegalStateException("Current call overwrites " + this.cardType.name() + " TransactionRequest!");
        }
        this.cardType = cardType;
    }
}

package com.valrefen.poilib.flow;

import com.valrefen.poilib.BasicCardData;

/**
 * POI event that signals when payment has started.
 * This event includes basic information about the card used in the transaction.
 * This object can be used to determine flow within the Point Of Sale
 */
public class PaymentStartedEvent extends PoiEvent
{
    private final BasicCardData basicCardData;

    /**
     * The card data is stored without a null check; getBasicCardData returns whatever was passed
     * in.
     */
    public PaymentStartedEvent(BasicCardData basicCardData)
    {
        super(PoiEventType.PAYMENT_START);
        this.basicCardData = basicCardData;
    }

    public BasicCardData getBasicCardData()
    {
        return basicCardData;
    }
}

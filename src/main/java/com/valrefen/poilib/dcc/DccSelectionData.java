package com.valrefen.poilib.dcc;

import com.valrefen.poilib.PaymentData;

/**
 * POJO containing information regarding Dynamic Currency Conversion status, and corresponding current
 * exchange rates that pertain to those currencies, for a single PaymentRequest.
 */
public final class DccSelectionData
{
    private final DccSelectionStatus status;
    private final DccRatesData rates;

    /**
     * Check to see if everything needed is present. If DCC does not apply to this transaction, we should have nothing.
     * If DCC does apply, we must have both pieces.
     * @return true if we have everything we need.
     */
    private boolean hasValue()
    {
        // Both parts must be present; a half-filled object is treated as having no DCC data.
        if(status == null || rates == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Since DCC data is optional we want to only add the data if there is data to be sent.
     * If the user made a DCC selection, add it to the payment data so we can build the corresponding tags.
     * @param data PaymentData to which to append DCC data.
     */
    public void addToPaymentDataIfNeeded(PaymentData data)
    {
        if(!hasValue())
        {
            return;
        }

        // NOT_ELIGIBLE, CANCELLED and ERROR leave the payment data untouched.
        if(userMadeSelection())
        {
            data.setDccSelectionData(this);
        }
    }

    /**
     * Constructor.
     * @param status defines the Selection Status.
     * @param rates defines the associated Rates.
     */
    public DccSelectionData(DccSelectionStatus status, DccRatesData rates)
    {
        this.status = status;
        this.rates = rates;
    }

    /**
     * Checks whether current status represents customer Opting In to the DCC exchange rate.
     * @return true for {@link DccSelectionStatus#ACCEPTED}
     */
    public boolean userOptedIn()
    {
        // Status must be non-null here, because switching on a null enum throws
        // NullPointerException.
        switch (status)
        {
            case ACCEPTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether current status represents a specific customer choice.
     * @return true for {@link DccSelectionStatus#ACCEPTED}
     *          OR {@link DccSelectionStatus#DECLINED}
     */
    public boolean userMadeSelection()
    {
        switch (status)
        {
            case ACCEPTED:
            case DECLINED:
                return true;
            default:
                return false;
        }
    }

    public DccRatesData getRates() {
        return rates;
    }

    public DccSelectionStatus getStatus() {
        return status;
    }
}

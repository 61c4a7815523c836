/*
 * Holds one payment's card data, optional EMV tag map, amounts, transaction type, fallback mode
 * and PIN data, with Interac and DCC data attached later through setters. The constructor
 * normalises two inputs: an UNDEFINED transaction type becomes SALE, and the requested fallback
 * mode is kept only when the card's entry mode allows it. Chip data counts as present only when
 * the tag map is non-null and non-empty, and getBase64ChipData serialises the filtered tags under
 * that same condition.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagSerializer;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.util.Base64;

import java.math.BigDecimal;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class PaymentData
{
    /* -- Card Info -- */
    private final CardData cardData;

    /* -- EMV Info -- */
    private final Map<Integer, ChipTag> tagMap;

    /* -- Amounts -- */
    private final BigDecimal transactionAmount;
    /**
     * Zero rather than null when the three-argument constructor is used.
     */
    private final BigDecimal cashbackAmount;

    /* -- Transaction type -- */
    private final PaymentTransactionType paymentTransactionType;

    /* -- Offline Data -- */
    private final FallbackMode fallbackMode;

    /* -- PIN Block -- */
    private final PinData pinData;

    /* -- Interac Data -- */
    private InteracData interacData;

    /* -- DCC data -- */
    private DccSelectionData dccSelectionData;

    /**
     * Short form for payments without chip data: no tag map, zero cashback, no PIN data and
     * NoFallback requested, so determineRealFallbackMode yields NoFallback whatever the entry
     * mode.
     */
    public PaymentData(final CardData cardData,
                       final BigDecimal transactionAmount,
                       final PaymentTransactionType paymentTransactionType)
    {
        this(cardData, null, transactionAmount, BigDecimal.ZERO, FallbackMode.NoFallback, paymentTransactionType, null);
    }

    public PaymentData(final CardData cardData,
                       final Map<Integer, ChipTag> tagMap,
                       final BigDecimal transactionAmount,
                       final BigDecimal cashbackAmount,
                       final FallbackMode fallbackMode,
                       final PaymentTransactionType paymentTransactionType,
                       final PinData pinData)
    {
        this.cardData = cardData;
        this.tagMap = tagMap;
        this.transactionAmount = transactionAmount;
        this.cashbackAmount = cashbackAmount;
        /* Determine the true fallback mode if it was requested */
        this.fallbackMode = determineRealFallbackMode(cardData, fallbackMode);
        // For example, UNDEFINED is stored as SALE; any other value, including null, is stored
        // unchanged.
        this.paymentTransactionType = (paymentTransactionType == PaymentTransactionType.UNDEFINED) ? PaymentTransactionType.SALE : paymentTransactionType;
        this.pinData = pinData;
    }

    public boolean hasChipData()
    {
        // An empty map is treated like a missing one, so a payment with no tags reports false.
        return (tagMap != null) && (tagMap.size() > 0);
    }

    public String getBase64ChipData()
    {
        // Stays null when there is no chip data, so callers must handle a null result.
        String base64ChipData = null;

        if (hasChipData())
        {
            // Only tags passing KnownTagIds.FREEWAY_TAG_FILTER go into the serialised bytes before
            // Base64 encoding.
            base64ChipData = Base64.encodeToString(ChipTagSerializer.serializeWithLength(tagMap.values(), KnownTagIds.FREEWAY_TAG_FILTER), 0);
        }

        return base64ChipData;
    }

    public CardData getCardData()
    {
        return cardData;
    }

    public Map<Integer, ChipTag> getTagMap()
    {
        return tagMap;
    }

    public BigDecimal getTransactionAmount()
    {
        return transactionAmount;
    }

    public BigDecimal getCashbackAmount()
    {
        return cashbackAmount;
    }

    public FallbackMode getFallbackMode()
    {
        return fallbackMode;
    }

    public PinData getPinData()
    {
        return pinData;
    }

    /**
     * Examples: null card data gives NoFallback; "swiped" keeps the requested mode only with a
     * chip service code and otherwise gives NoFallback; "keyed" always keeps it; any other entry
     * mode string gives NoFallback. A null entryMode throws NullPointerException from the string
     * switch.
     */
    private FallbackMode determineRealFallbackMode(final CardData cardData,
                                                   final FallbackMode requestedMode)
    {
        /* If the cardData is null, return NoFallback */
        if (cardData == null)
        {
            return FallbackMode.NoFallback;
        }

        switch (cardData.entryMode())
        {
            case "swiped":
                /* If swiped, fallback is only kept when the card data has a chip service code. This will
                   make sure that a chip reader will still allow you to fallback to magstripe. */
                if (cardData.hasChipServiceCode())
                {
                    return requestedMode;
                }

                return FallbackMode.NoFallback;
            case "keyed":
                return requestedMode;
            default:
                return FallbackMode.NoFallback;
        }
    }

    public PaymentTransactionType getPaymentTransactionType()
    {
        return paymentTransactionType;
    }

    /**
     * Interac and DCC data are the only non-final fields; they start null and are set after
     * construction.
     */
    public void setInteracData(final InteracData interacData)
    {
        this.interacData = interacData;
    }

    public InteracData getInteracData()
    {
        return interacData;
    }

    public DccSelectionData getDccSelectionData()
    {
        return dccSelectionData;
    }

    public void setDccSelectionData(final DccSelectionData dccSelectionData)
    {
        this.dccSelectionData = dccSelectionData;
    }


}

package com.valrefen.poilib;

/* -- Fallback Info -- */
public enum FallbackMode
{
    /**
     * Default mode; PaymentData also forces this mode when card data is null or the entry mode
     * does not allow fallback.
     */
    NoFallback,
    /**
     * Card was presented for fallback. No payment brand was detected on the card.
     */
    BrandNotPresent,
    /**
     * Chip technically malfunctioning detected after card presentation. Payment brand not detected.
     */
    Technical
}

package com.valrefen.poilib;

import java.math.BigDecimal;

/**
 * A class allowing the POS implementation to respond to library payment request before the payment
 * request has been initiated.
 * <p>
 * It allows the POS to modify the transaction amount and the behavior of the device.
 */
public final class ModifiedPaymentData
{
    /**
     * A BigDecimal implementation allowing the POS to determine the amount of the transaction
     */
    private final BigDecimal amount;
    /**
     * A ENUM allowing the POS to determine the immediate behavior of the device before payment.
     */
    private final DeviceBehavior deviceBehavior;

    /**
     * Zero amount with unencrypted handling means shouldContinuePayment returns false.
     */
    public static ModifiedPaymentData endTransaction()
    {
        return new ModifiedPaymentData(BigDecimal.ZERO, DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA);
    }

    /**
     * The amount of one is fixed by this factory, not taken from the transaction.
     */
    public static ModifiedPaymentData forcePosToContinue()
    {
        return new ModifiedPaymentData(BigDecimal.ONE, DeviceBehavior.FORCE_POS_TO_CONTINUE);
    }

    /**
     * Creates the data with the normal device behavior.
     *
     * @param amount the amount of the transaction
     */
    public ModifiedPaymentData(final BigDecimal amount)
    {
        this(amount, DeviceBehavior.NORMAL);
    }

    private ModifiedPaymentData(final BigDecimal amount, final DeviceBehavior deviceBehavior)
    {
        this.amount = amount;
        this.deviceBehavior = deviceBehavior;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    /**
     * Deprecated; true for every behavior except ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA.
     */
    @Deprecated
    public boolean shouldContinuePayment()
    {
        return deviceBehavior != DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA;
    }

    /**
     * Gets the device behavior that you have set.
     *
     * @return {@link DeviceBehavior}
     */
    public DeviceBehavior getDeviceBehavior()
    {
        return deviceBehavior;
    }
}

/*
 * Holds the settings for one payment: amounts, transaction and gift card types, a forced card
 * type, label text, a BIN map, DCC and cashback choices, and a display currency and decimal
 * format. Callers get a PaymentOptionsBuilder from builder(), chain its setters and call build(),
 * which fills in an undefined transaction type and passes every field to the public constructor;
 * that constructor can also be called directly. Most fields are final once built, but the tip
 * amount and the labels can be replaced later through setTipAmount and setLabels. getTotalAmount
 * adds base, tip and cashback, and the isForce* checks read the forced reader mode from the card
 * read options.
 */
package com.valrefen.poilib;

import com.valrefen.binmap.BinMap;
import com.valrefen.poilib.currency.SupportedCurrency;
import com.valrefen.poilib.currency.SupportedDecimalFormat;

import java.math.BigDecimal;

/**
 * Configuration options to support the basic needs of a payment transaction.
 * The card type is included here since it may affect the way EMV processing proceeds, but it is optional.
 */
@SuppressWarnings("WeakerAccess")
public final class PaymentOptions implements PoiLabelModifier {
    /**
     * Never null: the constructor puts in a default CardReadOptions when none is given, and the
     * isForce* checks rely on that.
     */
    private final CardReadOptions cardReadOpts;
    /**
     * Must be non-null whenever a tip or cashback amount is set, because getTotalAmount calls add
     * on it.
     */
    private final BigDecimal baseAmount;
    private final PaymentTransactionType transType;
    private final GiftCardTransactionType giftCardTransType;
    private final PoiCardType forceCardType;
    /**
     * Not final, so setTipAmount can change it after construction; null means no tip, and
     * getTotalAmount then skips it.
     */
    private BigDecimal tipAmount;
    /**
     * Replaceable through the PoiLabelModifier methods; null when the builder never set labels.
     */
    private PoiLabelCollection labels;
    /**
     * Stored as given; null when the builder never set it.
     */
    private BinMap binMap;
    /**
     * Read back by isAttemptDcc; it stays false unless the builder's attemptDcc is called with
     * true.
     */
    private final boolean attemptDcc;
    private final boolean allowPosToHandleUnencryptedData;

    /**
     * Added into getTotalAmount whenever it is non-null, whether or not attemptCashback is set.
     */
    private final BigDecimal cashbackAmount;
    private final boolean attemptCashback;
    /**
     * Stored as given; nothing in this class compares it with cashbackAmount.
     */
    private final BigDecimal maxCashbackAmount;
    /**
     * The three cashback options are plain ints and are 0 when the builder never sets them.
     */
    private final int cashbackOption1;
    private final int cashbackOption2;
    private final int cashbackOption3;

    /**
     * Display currency and decimal format are stored as given, may be null, and play no part in
     * getTotalAmount.
     */
    private final SupportedCurrency displayCurrency;
    private final SupportedDecimalFormat decimalFormat;

    /**
     * Each call returns a new builder, so separate payments built this way share no builder state.
     */
    public static PaymentOptionsBuilder builder() {
        return new PaymentOptionsBuilder();
    }

    /**
     * Mutable, chainable collector of the values for one PaymentOptions. Each setter stores its
     * argument and returns this builder, and fields that are never set keep Java defaults (null,
     * false or 0).
     */
    public static class PaymentOptionsBuilder {
        private CardReadOptions cardOpts;
        private BigDecimal baseAmount;
        private PaymentTransactionType transType;
        private BigDecimal tipAmount;
        private GiftCardTransactionType giftCardTransactionType;
        private PoiLabelCollection labels;
        private BinMap binMap;
        private PoiCardType forceCardType;
        private boolean attemptDcc;
        private boolean allowPosToHandleUnencryptedData;
        private BigDecimal cashbackAmount;
        private BigDecimal maxCashbackAmount;
        private boolean attemptCashback;
        private int cashbackOption1;
        private int cashbackOption2;
        private int cashbackOption3;
        private SupportedCurrency displayCurrency;
        private SupportedDecimalFormat decimalFormat;

        public PaymentOptionsBuilder setCardReadOptions(CardReadOptions cardOpts) {
            this.cardOpts = cardOpts;
            return this;
        }

        public PaymentOptionsBuilder setBaseAmount(BigDecimal baseAmount) {
            this.baseAmount = baseAmount;
            return this;
        }

        public PaymentOptionsBuilder setTransactionType(PaymentTransactionType transType) {
            this.transType = transType;
            return this;
        }

        public PaymentOptionsBuilder setGiftCardTransactionType(GiftCardTransactionType giftCardTransactionType) {
            this.giftCardTransactionType = giftCardTransactionType;
            return this;
        }

        public PaymentOptionsBuilder setTipAmount(BigDecimal tipAmount) {
            this.tipAmount = tipAmount;
            return this;
        }

        public PaymentOptionsBuilder setLabels(PoiLabelCollection labels) {
            this.labels = labels;
            return this;
        }

        public PaymentOptionsBuilder setBinMap(BinMap binMap) {
            this.binMap = binMap;
            return this;
        }

        public PaymentOptionsBuilder setForceCardType(PoiCardType forceCardType) {
            this.forceCardType = forceCardType;
            return this;
        }

        public PaymentOptionsBuilder attemptDcc(boolean attemptDcc) {
            this.attemptDcc = attemptDcc;
            return this;
        }

        public PaymentOptionsBuilder allowPosToHandleUnencryptedData(boolean allowPosToHandleUnencryptedData) {
            this.allowPosToHandleUnencryptedData = allowPosToHandleUnencryptedData;
            return this;
        }

        public PaymentOptionsBuilder setCashbackAmount(BigDecimal cashbackAmount) {
            this.cashbackAmount = cashbackAmount;
            return this;
        }

        public PaymentOptionsBuilder setMaxCashbackAmount(BigDecimal maxCashbackAmount) {
            this.maxCashbackAmount = maxCashbackAmount;
            return this;
        }

        public PaymentOptionsBuilder attemptCashback(boolean attemptCashback) {
            this.attemptCashback = attemptCashback;
            return this;
        }

        public PaymentOptionsBuilder cashbackOption1(int cashbackOption) {
            this.cashbackOption1 = cashbackOption;
            return this;
        }

        public PaymentOptionsBuilder cashbackOption2(int cashbackOption) {
            this.cashbackOption2 = cashbackOption;
            return this;
        }

        public PaymentOptionsBuilder cashbackOption3(int cashbackOption) {
            this.cashbackOption3 = cashbackOption;
            return this;
        }

        public PaymentOptionsBuilder displayCurrency(SupportedCurrency currency) {
            this.displayCurrency = currency;
            return this;
        }

        public PaymentOptionsBuilder decimalFormat(SupportedDecimalFormat decimalFormat) {
            this.decimalFormat = decimalFormat;
            return this;
        }

        public PaymentOptions build() {
            // The transaction type is the only field given a default here. The default is written
            // into the builder itself, so later builds also get UNDEFINED unless
            // setTransactionType is called again.
            if (transType == null) {
                transType = PaymentTransactionType.UNDEFINED;
            }

            // The argument order must match the constructor's parameter list. The two booleans,
            // the two cashback BigDecimals and the three int options each sit side by side, so
            // swapping any pair would still compile.
            final PaymentOptions opts = new PaymentOptions(
                    cardOpts,
                    baseAmount,
                    transType,
                    giftCardTransactionType,
                    forceCardType,
                    tipAmount,
                    labels,
                    binMap,
                    attemptDcc,
                    allowPosToHandleUnencryptedData,
                    cashbackAmount,
                    maxCashbackAmount,
                    attemptCashback,
                    cashbackOption1,
                    cashbackOption2,
                    cashbackOption3,
                    displayCurrency,
                    decimalFormat);
            return opts;
        }
    }

    /**
     * Stores every argument in order, keeping object arguments by reference. Unlike build(), it
     * leaves a null transType as null, but a null CardReadOptions is still replaced with a
     * default.
     */
    public PaymentOptions(CardReadOptions options, BigDecimal baseAmount, PaymentTransactionType transType,
                          GiftCardTransactionType giftCardTransactionType, PoiCardType forceCardType, BigDecimal tipAmount,
                          PoiLabelCollection labels, BinMap binMap, boolean attemptDcc, boolean allowPosToHandleUnencryptedData,
                          BigDecimal optionalCashbackAmount, BigDecimal maxCashbackAmount, boolean attemptCashback,
                          int cashbackOption1, int cashbackOption2, int cashbackOption3,
                          SupportedCurrency displayCurrency, SupportedDecimalFormat decimalFormat) {
        this.cardReadOpts = options != null ? options : new CardReadOptions();
        this.baseAmount = baseAmount;
        this.transType = transType;
        this.giftCardTransType = giftCardTransactionType;
        this.forceCardType = forceCardType;
        this.tipAmount = tipAmount;
        this.labels = labels;
        this.binMap = binMap;
        this.attemptDcc = attemptDcc;
        this.allowPosToHandleUnencryptedData = allowPosToHandleUnencryptedData;

        // Null here means no cashback is added to the total.
        this.cashbackAmount = optionalCashbackAmount;
        this.attemptCashback = attemptCashback;
        this.maxCashbackAmount = maxCashbackAmount;
        this.cashbackOption1 = cashbackOption1;
        this.cashbackOption2 = cashbackOption2;
        this.cashbackOption3 = cashbackOption3;
        this.displayCurrency = displayCurrency;
        this.decimalFormat = decimalFormat;
    }

    public CardReadOptions getCardReadOptions() {
        return this.cardReadOpts;
    }

    public BigDecimal getBaseAmount() {
        return this.baseAmount;
    }

    /** Returns the baseAmount plus tipAmount and cashbackAmount. */
    public BigDecimal getTotalAmount() {
        // Adds base, tip and cashback with BigDecimal.add and skips a null tip or cashback. For
        // example, base 10.00 with tip 1.5 and no cashback gives 11.50, taking the larger scale. A
        // null base returns null when the other two are null and throws NullPointerException
        // otherwise.
        BigDecimal total = baseAmount;

        if (tipAmount != null) {
            total = total.add(tipAmount);
        }
        if (cashbackAmount != null) {
            total = total.add(cashbackAmount);
        }

        return total;
    }

    /**
     * Returns the transaction type of this object.
     *
     * @return The transaction type.
     */
    public PaymentTransactionType getTransactionType() {
        return this.transType;
    }

    /**
     * If the card type is forced, this will return a non-null PoiCardType, otherwise it will return null.
     *
     * @return Forced card type or null
     */
    public PoiCardType getForceCardType() {
        return this.forceCardType;
    }

    public BigDecimal getTipAmount() {
        return this.tipAmount;
    }

    /**
     * Each of these three checks compares the forced reader mode with one enum constant by
     * identity, so for a single mode value at most one of them can be true.
     */
    public boolean isForceSwipe() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.SWIPE;
    }

    public boolean isForceManualEntry() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.MANUAL_ENTRY;
    }

    public boolean isForceRFIDEntry() {
        return this.cardReadOpts.getForcedReader() == CardReadOptions.ForcedReaderMode.RFID;
    }

    /**
     * Replaces the tip after construction; the next getTotalAmount call uses the new value.
     */
    public void setTipAmount(BigDecimal tipAmount) {
        this.tipAmount = tipAmount;
    }

    @Override
    public void setLabels(PoiLabelCollection labels) {
        this.labels = labels;
    }

    @Override
    public PoiLabelCollection getLabels() {
        return labels;
    }

    public BinMap getBinMap() {
        return this.binMap;
    }

    /** Returns {@code true} if this payment should support Dynamic Currency Conversion (DCC). */
    public boolean isAttemptDcc() {
        return attemptDcc;
    }

    /** Returns {@code true} if POS is capable of handling unencrypted/non-packaged card data. */
    public boolean canReturnUnencryptedData() {
        // Returns the allowPosToHandleUnencryptedData flag set through the builder, false by
        // default.
        return allowPosToHandleUnencryptedData;
    }

    public GiftCardTransactionType getGiftCardTransactionType() {
        return this.giftCardTransType;
    }

    public BigDecimal getCashbackAmount() {
        return cashbackAmount;
    }

    public BigDecimal getMaxCashbackAmount() {
        return maxCashbackAmount;
    }

    public boolean isAttemptCashback() {
        return attemptCashback;
    }

    public int getCashbackOption1() {
        return cashbackOption1;
    }

    public int getCashbackOption2() {
        return cashbackOption2;
    }

    public int getCashbackOption3() {
        return cashbackOption3;
    }

    public SupportedCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    public SupportedDecimalFormat getDecimalFormat() {
        return decimalFormat;
    }
}

package com.valrefen.poilib.tip;

import com.valrefen.poilib.PoiLabelCollection;
import com.valrefen.poilib.PoiLabelModifier;

import java.math.BigDecimal;

/**
 * Request to prompt the card holder for a tip: three preset percentages of the base amount (the
 * device also offers a typed amount), and the labels shown on the prompt.
 */
public class PromptForTipRequest implements PoiLabelModifier {
    /**
     * Tips are whole percentages of baseAmount, for example 15 on a base of 20.00 offers 3.00.
     */
    private final int tip1;
    private final int tip2;
    private final int tip3;
    private final BigDecimal baseAmount;
    /**
     * Starts as the shared EMPTY collection, so getLabels is non-null until a caller sets null.
     */
    private PoiLabelCollection labels = PoiLabelCollection.EMPTY;

    public PromptForTipRequest(int tip1, int tip2, int tip3, BigDecimal baseAmount) {
        this.tip1 = tip1;
        this.tip2 = tip2;
        this.tip3 = tip3;
        this.baseAmount = baseAmount;
    }

    public int getTip1() {
        return tip1;
    }

    public int getTip2() {
        return tip2;
    }

    public int getTip3() {
        return tip3;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    @Override
    public void setLabels(final PoiLabelCollection labels) {
        this.labels = labels;
    }

    @Override
    public PoiLabelCollection getLabels() {
        return labels;
    }
}

package com.valrefen.poilib.cashback;

/**
 * Defines the cashback AID configuration to be used when searching
 * for cashback candidates.
 */
public class CashbackConfig {

    /**
     * Each array holds AID patterns where '*' matches any run of characters and matching ignores
     * case.
     */
    private final String[] cashbackWithPurchaseDomesticAids;
    private final String[] cashbackWithPurchaseInternationalAids;
    private final String[] cashbackWithoutPurchaseDomesticAids;
    private final String[] cashbackWithoutPurchaseInternationalAids;

    /**
     * Creates a cashback AID configuration used when searching
     * for cashback candidates.
     * @param cashbackWithPurchaseDomesticAids AIDs allowed in a domestic cashback transaction with purchase amount.
     * @param cashbackWithPurchaseInternationalAids AIDs allowed in a international cashback transaction with purchase amount.
     * @param cashbackWithoutPurchaseDomesticAids AIDs allowed in a domestic cashback transaction without purchase amount.
     * @param cashbackWithoutPurchaseInternationalAids AIDs allowed in a international cashback transaction
     *                                                 without purchase amount.
     */
    public CashbackConfig(String[] cashbackWithPurchaseDomesticAids,
                   String[] cashbackWithPurchaseInternationalAids,
                   String[] cashbackWithoutPurchaseDomesticAids,
                   String[] cashbackWithoutPurchaseInternationalAids) {
        this.cashbackWithPurchaseDomesticAids = cashbackWithPurchaseDomesticAids;
        this.cashbackWithPurchaseInternationalAids = cashbackWithPurchaseInternationalAids;
        this.cashbackWithoutPurchaseDomesticAids = cashbackWithoutPurchaseDomesticAids;
        this.cashbackWithoutPurchaseInternationalAids = cashbackWithoutPurchaseInternationalAids;
    }

    /**
     * Gets the list of AIDs allowed in a domestic cashback transaction with purchase amount.
     * @return List of AIDs.
     */
    public String[] getCashbackWithPurchaseDomesticAids() {
        return this.cashbackWithPurchaseDomesticAids;
    }

    /**
     * Gets the list of AIDs allowed in a international cashback transaction with purchase amount.
     * @return List of AIDs.
     */
    public String[] getCashbackWithPurchaseInternationalAids() {
        return this.cashbackWithPurchaseInternationalAids;
    }

    /**
     * Gets the list of AIDs allowed in a domestic cashback transaction without a purchase amount.
     * @return List of AIDs.
     */
    public String[] getCashbackWithoutPurchaseDomesticAids() {
        return this.cashbackWithoutPurchaseDomesticAids;
    }

    /**
     * Gets the list of AIDs allowed in a international cashback transaction without a purchase amount.
     * @return List of AIDs.
     */
    public String[] getCashbackWithoutPurchaseInternationalAids() {
        return this.cashbackWithoutPurchaseInternationalAids;
    }
}

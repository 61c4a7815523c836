/*
 * Contract for one promotion type: apply a promotion and report its type key.
 */
package me.torvilix.epos.promotion;

public interface PromotionHandler {
	public void checkPromotion(Promotion p);
	public int getType();
}

/*
 * Promotion type that groups matching lines under a new main line for the promotion PLU.
 * setPromotion marks the units each detail rule needs with PROMOTION_SET and the rule's sort.
 * postProcess then chooses a path from the main PLU's discountable flag. postProcessAll reprices
 * the whole set so its total drops by the cheapest line. postProcessOne applies the PLU's linked
 * discount to one chosen line. In both paths the set lines become level-1 modifiers numbered right
 * after the main line.
 */
package me.torvilix.epos.promotion;

import android.util.Log;

import java.util.List;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

public class DiscitemPromotion extends BasePromotionHandler {

    /**
     * Collects p.qty units of unmarked matching lines into list, marking each one so neither this
     * rule nor later passes reuse it. oiMatched has already split each match to qty 1, so the
     * count rises by one per line and normally stops at the equality check.
     */
    @Override
    public void setPromotion(Promotion p, List<Orderitem> list) {

        List<Orderitem> items = ePOSApplication.getCurrentOrder().orderitems;
        int qty = 0;
        for (int i = 0; i < items.size(); i++) {
            Orderitem oi = items.get(i);
            if (!BitUtils.getBit(oi.status, Orderitem.PROMOTION_SET)) {
                if (oiMatched(p, oi)) {
                    qty += (int) oi.qty;
                    if (qty > p.qty) {
                        oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
                        oi.promotionIndex = p.sort;
                        list.add(oi);
                        // When the count overshoots, qty minus p.qty stays on this line and the
                        // rest goes to an appended copy, which is unmarked and free for later
                        // passes.
                        splitOI(oi, qty - p.qty);
                        break;
                    } else {
                        oi.status = BitUtils.setBit(oi.status, Orderitem.PROMOTION_SET, true);
                        oi.promotionIndex = p.sort;
                        list.add(oi);
                        if (qty == p.qty) {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Creates the main line first so the collected lines can be re-indexed after it and point to
     * it as their parent. Each line's name also gets its current price-level price.
     */
    public void postProcessAll(List<Orderitem> list, Promotion p) {
        PLU main = DataSource.getItem(Long.valueOf(p.itemID));
        Order o = ePOSApplication.getCurrentOrder();
        o.getSubTotal();
        Orderitem mainoi = createMain(o, main, 1.0, getFirstDate(list));
        mainoi.setStatus(Orderitem.PROMOTION_MAIN, true);
        long nextIndex = mainoi.itemIndex + 1;
        Log.e("PRP", "mainoi " + mainoi.itemIndex + " next " + nextIndex);
        if (main != null) {
            double priceTotal = 0.00;
            double realTotal = 0.00;
            for (int i = 0; i < list.size(); i++) {
                Orderitem oi = list.get(i);
                realTotal += oi.linetotal;
                oi.modifierLevel = 1L;
                oi.parent_index = mainoi.itemIndex;
                oi.itemIndex = nextIndex++;
                Log.e("PRP", "disc " + oi.name + " " + oi.parent_index + " me " + oi.itemIndex);
                double value = 0.00;
                try {
                    PLU item = DataSource.getItem(oi.itemID);
                    value = PriceLevelManager.getInstance().getPrice(item);
                } catch (Exception ex) {

                }
                oi.name = oi.name + " (" + ePOSApplication.currency.getSymbol() + ePOSApplication.currency.getDF().format(value) + ")";

            }
            // The set should cost the sum of its line totals minus the cheapest one.
            double targetPrice = getTargetPrice(list);
            Log.e("PPP", "total:targetprice" + realTotal + ":" + targetPrice);
            // A zero real total is replaced by the target, so a nonzero target gives a scale
            // factor of 1.
            if (realTotal == 0) {
                realTotal = targetPrice;
            }
            Log.e("PPP", "total:targetprice" + realTotal + ":" + targetPrice);
            // spread the target price over the items, the last one takes the rounding remainder
            for (int i = 0; i < list.size(); i++) {
                Orderitem oi = list.get(i);
                // Each unit price is scaled by target/real. For lines of 3.00, 2.00 and 1.00, the
                // target is 5.00 and the factor 5/6: the first becomes 2.50, the second about
                // 1.67, and the last gets 5.00 minus their sum.
                oi.price = BeeScale.getValue(oi.price * (targetPrice / realTotal));
                if (i != list.size() - 1) {
                    priceTotal += (oi.price * oi.qty);
                } else {
                    // The last line absorbs the rounding so the total equals the target,
                    // divided by its qty to give a unit price.
                    oi.price = (targetPrice - priceTotal) / oi.qty;
                }
                oi.updateLineTotal();
            }
        }
        setMainTotal(mainoi);
    }

    private void setMainTotal(Orderitem item) {
        double value = item.getItemTotal();
        if (value > 0.0) {
            item.name = item.name + " (" + ePOSApplication.currency.getSymbol() + ePOSApplication.currency.getDF().format(value) + ")";
        }
    }

    /**
     * Sums line totals and subtracts the smallest. For 3.00, 2.00 and 1.00 this gives 5.00.
     */
    public double getTargetPrice(List<Orderitem> list) {
        double min = Double.MAX_VALUE;
        double result = 0.00;
        for (int i = 0; i < list.size(); i++) {
            Orderitem oi = list.get(i);
            if (oi.linetotal < min) {
                min = oi.linetotal;
            }
            result += oi.linetotal;
        }
        result = result - min;
        Log.e("PPP", "target " + result);
        return result;
    }

    @Override
    public int getType() {
        return 4;
    }

    /**
     * A main PLU with discountable 0 reprices the whole set, and any other value discounts one
     * line.
     */
    @Override
    public void postProcess(List<Orderitem> list, Promotion p) {
        PLU item = DataSource.getItem(Long.valueOf(p.itemID));
        if (item.discountable == 0) {
            postProcessAll(list, p);
        } else {
            postProcessOne(list, p);
        }
    }

    /**
     * Builds the main line and re-parents the set as in postProcessAll. It then chooses one line
     * to carry the main PLU's linked discount, and the other prices stay unchanged.
     */
    public void postProcessOne(List<Orderitem> list, Promotion p) {
        PLU main = DataSource.getItem(Long.valueOf(p.itemID));
        Orderitem mainoi = createMain(ePOSApplication.getCurrentOrder(), main, 1.0, getFirstDate(list));
        mainoi.setStatus(Orderitem.PROMOTION_MAIN, true);
        long nextIndex = mainoi.itemIndex + 1;
        Orderitem disc = null;
        if (main != null) {
            double min = Double.MAX_VALUE;
            for (int i = 0; i < list.size(); i++) {
                Orderitem oi = list.get(i);
                oi.modifierLevel = 1L;
                oi.parent_index = mainoi.itemIndex;
                oi.itemIndex = nextIndex++;
                Log.e("PPP", "which " + main.designatedItem + " p " + p.sort);
                Log.e("PPP", main.itemDesc + " " + main.discountable);
                // designated item 5 picks the cheapest line, otherwise the line with that promotion index
                if (main.designatedItem == 5) {
                    // With <=, the later of two equally cheap lines is chosen.
                    if (oi.linetotal <= min) {
                        min = oi.linetotal;
                        disc = oi;
                    }
                } else {
                    // If several lines share that promotion index, the last one wins.
                    if (main.designatedItem == oi.promotionIndex) {
                        disc = oi;
                    }
                }
            }
        }
        if (disc != null) {
            discOI(disc, main);
        }
        setMainTotal(mainoi);
    }

    /**
     * Applies the Discount linked from the PLU to the line. Percent discounts are negative shares
     * of qty times price and also go to the line's child items. Fixed discounts copy Amount as
     * stored. A positive HALO caps how negative the result may be.
     */
    private void discOI(Orderitem i, PLU p) {
        Discount orgd = DataSource.getDiscount((long) p.discountLink);
        if (orgd != null) {
            i.discID = orgd.recordID;
            i.discName = orgd.Name;
            i.discValue = orgd.Amount;
            if (orgd.Percent) {
                if (orgd.Amount == 0) {

                    try {
                        // A percent discount with Amount 0 takes its rate from
                        // ePOSApplication.qty. For example, 25 on qty 1 at 4.00 gives -1.00.
                        int a = Integer.parseInt(ePOSApplication.qty);
                        i.discAmount = BeeScale.getValue(1.0 * i.qty * i.price * a / 100 * -1);
                        if (orgd.ItemDiscount) {
                            i.discName = orgd.Name + " " + a + "%";
                        } else {
                            i.discName = orgd.Name;
                        }
                        List<Orderitem> items = i.items;
                        if (items.size() > 0) {
                            for (int x = 0; x < items.size(); x++) {
                                Orderitem item = items.get(x);
                                item.discID = orgd.recordID;
                                if (orgd.ItemDiscount) {
                                    item.discName = orgd.Name + " " + a + "%";
                                } else {
                                    item.discName = orgd.Name;
                                }
                                item.discAmount = BeeScale.getValue(1.0 * item.qty * item.price * a / 100 * -1);
                                item.updateLineTotal();
                            }

                        }
                    } catch (Exception ex) {
                        // If the parse fails, the rate falls back to Amount, which is 0 here, so
                        // the discount is 0.
                        i.discAmount = BeeScale.getValue(1.0 * i.qty * i.price * orgd.Amount / 100 * -1);
                    }

                } else {
                    i.discAmount = BeeScale.getValue(1.0 * i.qty * i.price * orgd.Amount / 100 * -1);
                    List<Orderitem> items = i.items;
                    if (items.size() > 0) {
                        for (int x = 0; x < items.size(); x++) {
                            Orderitem item = items.get(x);
                            item.discID = orgd.recordID;
                            item.discName = orgd.Name;
                            item.discAmount = BeeScale.getValue(1.0 * item.qty * item.price * orgd.Amount / 100 * -1);
                            item.updateLineTotal();
                        }

                    }
                }
            } else {
                i.discAmount = orgd.Amount;
            }
            // For example, with HALO 5.00, a discount of -7.00 becomes -5.00.
            if (orgd.HALO > 0.0) {
                if (i.discAmount < orgd.HALO * -1.0) {
                    i.discAmount = orgd.HALO * -1.0;
                }
            }
            i.updateLineTotal();
        }
    }

}

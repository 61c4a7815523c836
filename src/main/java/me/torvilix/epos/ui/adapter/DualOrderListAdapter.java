/*
 * Shows the current order as one flat list, with order items first, then financial lines, then
 * tenders, and lets the user select order-item rows by tapping them. updateList copies those three
 * lists from ePOSApplication.getCurrentOrder() into datas. onBindViewHolder picks a layout style
 * from each row's runtime type. onClick toggles a row index in the shared
 * ePOSApplication.selectedPositions set and keeps modifierCallingOI and lastOI pointing at the
 * most recently selected item. Because order items come first in datas, a row index below the item
 * count is also that item's index in order.orderitems, and onClick depends on this.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;

public class DualOrderListAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Raw list of mixed row objects: Orderitem, OrderFinancial, OrderTender and possibly String,
     * each handled by type in onBindViewHolder.
     */
    private List datas = new ArrayList(10);
    public String TAG = "ListADAPTER";

    /**
     * Rebuilds datas from scratch in the fixed order items, financials, tenders, and does not
     * notify the RecyclerView itself.
     */
    public void updateList() {
        Order order1 = ePOSApplication.getCurrentOrder();
        datas.clear();
        datas.addAll(order1.orderitems);
        datas.addAll(order1.orderFinancials);
        datas.addAll(order1.orderTenders);
    }

    public Object getItem(int pos) {
        return datas.get(pos);
    }

    @Override
    public void onClick(View v) {
        try {
            // The tapped name view carries its row's back view as its tag, and that back view
            // carries the row position as a string (both set in onBindViewHolder).
            View g = (View) v.getTag();
            String tag = g.getTag().toString();
            int pos = Integer.parseInt(tag);
            // With no shared selection set, taps do nothing and no highlight changes.
            if (ePOSApplication.selectedPositions == null)
                return;
            Integer p = new Integer(pos);
            // Deselecting clears modifierCallingOI outright, even if it held another item, and
            // makes the row transparent again.
            if (ePOSApplication.selectedPositions.contains(p)) {
                ePOSApplication.modifierCallingOI.clear();
                ePOSApplication.selectedPositions.remove(p);
                g.setBackgroundResource(R.color.transparent);
            } else {
                ePOSApplication.selectedPositions.add(p);
                try {
                    Order order = ePOSApplication.getCurrentOrder();
                    // pos is an index into datas, which matches order.orderitems only because
                    // items are added first; a failure here is caught so the row still turns red.
                    Orderitem orderitem = (Orderitem) order.orderitems.get(pos);
                    // modifierCallingOI ends up holding only the newly selected item, and lastOI
                    // records it too.
                    ePOSApplication.modifierCallingOI.clear();
                    ePOSApplication.modifierCallingOI.add(orderitem);
                    ePOSApplication.lastOI = orderitem;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                g.setBackgroundResource(R.color.table_red);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.orderlist_dual, parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object obj = datas.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        // A String row is shown as a green caption centred to 40 characters, with the other
        // columns blanked.
        if (obj instanceof String) {
            viewHolder.discHolder.setVisibility(View.GONE);
            String str = (String) obj;
            viewHolder.qty.setText("");
            viewHolder.barcode.setText("");
            viewHolder.name.setText(StringUtil.centerAdjust(str, 40));
            viewHolder.name.setTextColor(Color.GREEN);
            viewHolder.total.setText("");

        } else if (obj instanceof OrderTender) {
            OrderTender tender = (OrderTender) obj;
            viewHolder.discHolder.setVisibility(View.GONE);
            viewHolder.qty.setTextColor(Color.WHITE);
            viewHolder.name.setTextColor(Color.WHITE);
            viewHolder.total.setTextColor(Color.WHITE);
            viewHolder.qty.setText("");
            viewHolder.barcode.setText("");
            viewHolder.name.setText(tender.name);
            viewHolder.back.setTag(position + "");
            viewHolder.total.setText(ePOSApplication.currency.getDF().format(tender.total));
        } else if (obj instanceof OrderFinancial) {
            OrderFinancial financial = (OrderFinancial) obj;
            viewHolder.discHolder.setVisibility(View.GONE);
            viewHolder.qty.setTextColor(Color.WHITE);
            viewHolder.name.setTextColor(Color.WHITE);
            viewHolder.total.setTextColor(Color.WHITE);
            viewHolder.qty.setText("");
            viewHolder.barcode.setText("");
            viewHolder.name.setText(financial.name);
            viewHolder.back.setTag(position + "");
            // The financial amount is computed against the current order each time the row is
            // bound, not stored.
            viewHolder.total.setText(ePOSApplication.currency.getDF().format(financial.calcTotal(ePOSApplication.getCurrentOrder())));
        } else if (obj instanceof Orderitem) {
            Orderitem oi = (Orderitem) obj;

            // The discount sub-row is visible only when the item has a positive discount ID.
            if (oi.discID > 0l) {
                viewHolder.discHolder.setVisibility(View.VISIBLE);
            } else {
                viewHolder.discHolder.setVisibility(View.GONE);
            }
            // Items not yet sent (isNewItem) are drawn in green, all others in white.
            if (!oi.isNewItem) {
                viewHolder.qty.setTextColor(Color.WHITE);
                viewHolder.name.setTextColor(Color.WHITE);
                viewHolder.barcode.setTextColor(Color.WHITE);
                viewHolder.total.setTextColor(Color.WHITE);
            } else {
                viewHolder.qty.setTextColor(Color.GREEN);
                viewHolder.name.setTextColor(Color.GREEN);
                viewHolder.barcode.setTextColor(Color.GREEN);
                viewHolder.total.setTextColor(Color.GREEN);

            }

            // Items with the PROMOTION_SET status get a leading "*", and the name is parsed as
            // HTML.
            viewHolder.name.setText(Html.fromHtml((oi.checkStatus(Orderitem.PROMOTION_SET) ? "*" : "") + oi.name));

            // The barcode column stays blank when the PLU lookup finds nothing or the PLU has no
            // barcode.
            PLU plu = DataSource.getItem(oi.itemID);
            if (plu != null) {
                String barCode = plu.barCode;
                if (barCode != null) {
                    viewHolder.barcode.setText(barCode);
                } else {
                    viewHolder.barcode.setText("");
                }
            } else {
                viewHolder.barcode.setText("");
            }

            // Both branches show the line total as price times qty, so the discount does not
            // change it; a discounted row also fills the separate discount amount and name.
            if (oi.discID > 0l) {
                viewHolder.total.setText("" + ePOSApplication.currency.getDF().format(oi.price.doubleValue()
                        * oi.qty));
                viewHolder.discAmount.setText("" + ePOSApplication.currency.getDF().format(oi.discAmount));
                viewHolder.discName.setText(oi.discName);
            } else {
                viewHolder.total.setText("" + ePOSApplication.currency.getDF().format(oi.price.doubleValue()
                        * oi.qty));
            }
            // Top-level items (modifierLevel 0) show qty in its own column. Modifiers leave that
            // column blank, hide a zero price, and put a quantity above 1 in front of the name,
            // e.g. qty 2 shows "2 x Extra cheese".
            if (oi.modifierLevel.longValue() == 0l)
                viewHolder.qty.setText(getQty(oi.qty));
            else {
                viewHolder.qty.setText("");
                if (oi.price.doubleValue() == 0.0)
                    viewHolder.total.setText("");
                if (oi.qty > 1) {
                    viewHolder.name.setText(getQty(oi.qty) + " x " + oi.name);
                }
            }
            // Sets the tag chain that onClick reads back: name → back view → position string.
            viewHolder.name.setTag(viewHolder.back);
            viewHolder.back.setTag(position + "");
            viewHolder.name.setOnClickListener(this);
            // The red highlight is refreshed on every bind so recycled rows do not keep another
            // row's selection; contains autoboxes position to Integer.
            if (ePOSApplication.selectedPositions != null) {
                if (ePOSApplication.selectedPositions.contains(position))
                    viewHolder.back.setBackgroundResource(R.color.table_red);
                else
                    viewHolder.back.setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * Drops the decimal part only for whole numbers: 2.0 gives "2", 1.5 gives "1.5".
     */
    private String getQty(double d) {
        int i = (int) d;
        if (d == i)
            return "" + i;
        else
            return "" + d;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int pos) {
        return 0l;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView qty, name, barcode, total;
        public ViewGroup back, discHolder;
        public TextView discName, discAmount;

        public ViewHolder(View view) {
            super(view);
            qty = view.findViewById(R.id.qty);
            name = view.findViewById(R.id.name);
            barcode = view.findViewById(R.id.barcode);
            total = view.findViewById(R.id.total);
            back = view.findViewById(R.id.viewback);
            discHolder = view.findViewById(R.id.discholder);
            discName = view.findViewById(R.id.discname);
            discAmount = view.findViewById(R.id.disctotal);
        }
    }
}

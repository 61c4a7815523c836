/*
 * Shows the current order as a kiosk list. updateList flattens the shared current order into one
 * list of items, then financial lines, then tenders. onBindViewHolder picks how to draw each row
 * from the runtime type of its entry. The plus and minus buttons on item rows call changeQty,
 * which edits the order in place, may open a void-mode choice dialog, and posts an
 * OrderUIUpdateEvent so other views can redraw. The static KIOSK_MODE and KIOSK_MODE_EMPLOYEE
 * flags on ePOSApplication decide whether minus is shown.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;

import org.greenrobot.eventbus.EventBus;

public class KioskOrderListAdapter extends RecyclerView.Adapter
     implements View.OnClickListener {
    

   public String TAG = "ListADAPTER";

   /**
    * Holds String, Orderitem, OrderTender and OrderFinancial entries, and onBindViewHolder draws
    * each type differently; an entry of any other type gets no row content set.
    */
   private List datas = new ArrayList(10);

   /**
    * Positions index into the concatenation, so an order with 3 items, 1 financial line and 2
    * tenders gives items at 0 to 2, the financial line at 3 and tenders at 4 and 5. Nothing is
    * notified here, so the caller must call notifyDataSetChanged for the view to redraw.
    */
   public void updateList(){
	  Order order =  ePOSApplication.getCurrentOrder();   
	  datas.clear();
	  datas.addAll(order.orderitems);
      datas.addAll(order.orderFinancials);
      datas.addAll(order.orderTenders);
   }

   public Object getItem(int position) {
       return datas.get(position);
   }

   public long getItemId(int position) {
        return 0;
    }
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kioskorderlist, parent, false);
       return new ViewHolder(v);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
	   
       Object item = datas.get(position);
       ViewHolder oHolder = (ViewHolder)holder;
       // String entries are drawn as headings, with no quantity or total and the text centered to
       // a width of 40 characters through StringUtil.centerAdjust.
       if(item instanceof String) {
            oHolder.discHolder.setVisibility(View.GONE);
            oHolder.qty.setText("");
            oHolder.name.setText(StringUtil.centerAdjust((String) item, 40));
            oHolder.name.setTextColor(Color.GREEN);
            oHolder.total.setText("");
       }
       else if (item instanceof Orderitem) {
    	   Orderitem oi = (Orderitem) item;
    	   // A positive discount ID shows the discount sub-row, and it is hidden otherwise so a
    	   // reused holder does not keep it.
    	   if(oi.discID > 0l){
    		   oHolder.discHolder.setVisibility(View.VISIBLE);
    	   }else {
    		   oHolder.discHolder.setVisibility(View.GONE);
    	   }
    	   oHolder.qty.setTextColor(Color.BLACK);
           oHolder.name.setTextColor(Color.BLACK);
           oHolder.total.setTextColor(Color.BLACK);
           oHolder.name.setText(Html.fromHtml(oi.name));
           DataSource.getItem(oi.itemID);
           if(oi.discID > 0l){
        	   // The line total is the undiscounted price times quantity in both branches, so
        	   // price 2.50 with qty 3 shows 7.50 and the discount amount appears separately.
        	   oHolder.total.setText(""+ePOSApplication.currency.getDF().format(oi.price * oi.qty));
        	   oHolder.discAmount.setText(""+ePOSApplication.currency.getDF().format(oi.discAmount));
        	   oHolder.discName.setText(oi.discName);
           }else{
        	   oHolder.total.setText(""+ePOSApplication.currency.getDF().format(oi.price * oi.qty));
           }
           oHolder.qty.setText(getQty(oi.qty));
           // Modifier lines, with a nonzero level, are indented by four spaces and show no total
           // when free. The indent replaces the HTML-rendered name with the raw name text.
           if(oi.modifierLevel != 0 ) {
               if(oi.price == 0)
                   oHolder.total.setText("");

               oHolder.name.setText("    "+oi.name);

           }

            // The name and total views carry the row background as their tag, and the background
            // carries the position as a string.
            oHolder.name.setTag(oHolder.back);
            oHolder.back.setTag(position+"");
            oHolder.name.setOnClickListener(this);
            oHolder.total.setTag(oHolder.back);
            oHolder.total.setOnClickListener(this);
            // The buttons carry the Orderitem itself, so changeQty works on the line without
            // needing its position.
            oHolder.plus.setTag(oi);
            oHolder.minus.setTag(oi);
            oHolder.plus.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   changeQty(v, 1);
               }
           });
           oHolder.minus.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   changeQty(v, -1);
               }
           });
            // Only top-level lines can be changed directly. Modifier lines follow their parent's
            // quantity in changeQty.
            if (oi.modifierLevel == 0) {
                oHolder.plus.setVisibility(View.VISIBLE);
                oHolder.minus.setVisibility(View.VISIBLE);
            }
            else {
                oHolder.plus.setVisibility(View.INVISIBLE);
                oHolder.minus.setVisibility(View.INVISIBLE);
            }
       }
       else if (item instanceof OrderTender) {
    	   OrderTender ot = (OrderTender) item;
    	   oHolder.discHolder.setVisibility(View.GONE);
    	   oHolder.qty.setTextColor(Color.BLACK);
           oHolder.name.setTextColor(Color.BLACK);
           oHolder.total.setTextColor(Color.BLACK);
           oHolder.qty.setText("");
           oHolder.name.setText(ot.name);
           oHolder.back.setTag(position+"");
           // Clearing the tags keeps a reused holder from holding an earlier Orderitem, and
           // changeQty ignores any view whose tag is not an Orderitem.
           oHolder.plus.setTag(null);
           oHolder.minus.setTag(null);
           oHolder.plus.setVisibility(View.INVISIBLE);
           oHolder.minus.setVisibility(View.INVISIBLE);
           oHolder.total.setText(ePOSApplication.currency.getDF().format(ot.total));


       }
       else if (item instanceof OrderFinancial) {
    	   OrderFinancial of = (OrderFinancial) item;
    	   oHolder.discHolder.setVisibility(View.GONE);
    	   oHolder.qty.setTextColor(Color.BLACK);
           oHolder.name.setTextColor(Color.BLACK);
           oHolder.total.setTextColor(Color.BLACK);
           oHolder.qty.setText("");
           oHolder.name.setText(of.name);
           oHolder.back.setTag(position+"");
           oHolder.plus.setTag(null);
           oHolder.minus.setTag(null);
           oHolder.plus.setVisibility(View.INVISIBLE);
           oHolder.minus.setVisibility(View.INVISIBLE);
           // The financial amount is computed from the whole current order on every bind rather
           // than read from a stored value.
           oHolder.total.setText(ePOSApplication.currency.getDF().format(of.calcTotal(ePOSApplication.getCurrentOrder())));


       }

       // In kiosk mode, minus on item and heading rows is shown only while employee void mode is
       // on. This overrides the visibility set above.
       if(ePOSApplication.KIOSK_MODE && !(item instanceof OrderTender) && !(item instanceof OrderFinancial)){
            oHolder.minus.setVisibility(ePOSApplication.KIOSK_MODE_EMPLOYEE ? View.VISIBLE : View.INVISIBLE);
       }
   }

   @Override
   public int getItemCount() {
       return datas.size();
   }


    /**
     * Removes the line and every subitem it reports from the current order's item list. The
     * adapter's own list is not rebuilt here.
     */
    private void deleteAll(Orderitem orderitem){
        Order order = ePOSApplication.getCurrentOrder();
        order.orderitems.removeAll(orderitem.getSubitem());
        order.orderitems.remove(orderitem);
    }


    /**
     * The int cast drops any fraction, so qty 1.5 with plus becomes 2. Reaching exactly zero
     * deletes the line and its subitems. Otherwise every subitem gets the same new quantity and
     * each line total is recomputed: qty 2 with minus gives 1 for the line and all its modifiers.
     */
    private void changeQty(View v, int howMuch){
        if(v.getTag() != null && v.getTag() instanceof Orderitem){
            Orderitem oi = (Orderitem) v.getTag();
            int nextQty = (int)oi.qty+howMuch;
            if(nextQty == 0){
                deleteAll(oi);
            }else {
                List<Orderitem> subitem = oi.getSubitem();
                for(int i=0; i< subitem.size(); i++){
                    Orderitem suboi = subitem.get(i);
                    suboi.qty = nextQty;
                    suboi.updateLineTotal();
                }

                oi.qty = nextQty;
                oi.updateLineTotal();
            }
        }
        // Every decrement turns employee void mode off and asks whether to keep voiding. Choosing
        // Continue Void turns it back on, and the list is redrawn so the minus buttons match.
        if(howMuch < 0 ){//void order
            ePOSApplication.KIOSK_MODE_EMPLOYEE = false;
            List<String> lists = new ArrayList<>();
            lists.add("Continue Void");
            lists.add("Cancel Void Mode");
            UIManager.showItems(ePOSApplication.currentActivity,
                    "Make Choice", lists, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            if(which == 0)
                                ePOSApplication.KIOSK_MODE_EMPLOYEE = true;
                            else if(which ==1)
                                ePOSApplication.KIOSK_MODE_EMPLOYEE = false;
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    }, true);
        }
        // Posted on every call, including when the tag held no Orderitem.
        EventBus.getDefault().post(new OrderUIUpdateEvent());
    }




   /**
    * Formats whole quantities without a decimal part, so 3.0 gives 3 and 1.5 gives 1.5.
    */
   private String getQty(double qty){
       int i = (int)qty;
       if(qty == i)
           return ""+i;
       return ""+qty;
   }

    @Override
    public void onClick(View v) {

    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no further view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView qty;
        public TextView name;
        public TextView plus;
        public TextView minus;
        public TextView total;
        public ViewGroup back;
        public ViewGroup discHolder;
        public TextView discName;
        public TextView discAmount;


        public ViewHolder(View v) {
            super(v);
            qty = (TextView) v.findViewById(R.id.qty);
            name = (TextView) v.findViewById(R.id.name);
            plus = (TextView) v.findViewById(R.id.plus);
            minus = (TextView) v.findViewById(R.id.minus);
            total = (TextView) v.findViewById(R.id.total);
            back = (ViewGroup) v.findViewById(R.id.viewback);
            discHolder = (ViewGroup) v.findViewById(R.id.discholder);
            discName = (TextView) v.findViewById(R.id.discname);
            discAmount = (TextView) v.findViewById(R.id.disctotal);
        }
    }
}

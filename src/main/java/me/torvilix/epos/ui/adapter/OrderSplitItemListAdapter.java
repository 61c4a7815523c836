/*
 * Lets the user choose how much of each selected order line goes into a split. updateData reads
 * ePOSApplication.selectedPositions as indexes into OrderListAdapter's list and builds new
 * Orderitem copies of the chosen lines. Changing splitQty here therefore leaves the originals'
 * splitQty untouched, and getData hands the copies to the caller. Each row's split quantity can be
 * stepped with the plus and deduct buttons or typed in. Both paths keep it between 0 and the
 * line's qty.
 */
package me.torvilix.epos.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;

public class OrderSplitItemListAdapter extends RecyclerView.Adapter
     implements View.OnClickListener {

    List<Orderitem> ois = new ArrayList<>();

    /**
     * Lines with a positive parent_index are skipped. A line with children adds a copy of each
     * child in its place, and every child after the first starts at splitQty 0. For example, a
     * parent with three children, the first of qty 2, gives rows at 1, 0 and 0.
     */
    public void updateData(){
        ois.clear();
        List<Integer> selected = ePOSApplication.selectedPositions;
        ePOSApplication.getCurrentOrder();
        for(int i=0; i<selected.size(); i++){
            Object item = OrderListAdapter.getOrderList().get(selected.get(i));
            if(item instanceof Orderitem){
                Orderitem oi = (Orderitem)OrderListAdapter.getOrderList().get(selected.get(i));
                if(oi.parent_index > 0)
                    continue;
                if(oi.items.size() > 0){
                    List<Orderitem> children = oi.items;
                    for(int ii=0; ii<children.size(); ii++) {
                        Orderitem child = addOI(children.get(ii));
                        if(ii!=0) child.splitQty = 0;
                        ois.add(child);
                    }
                }else{
                    Orderitem aoi = addOI(oi);
                    ois.add(aoi);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the line's fields through ObjectUtils.restrictFieldCopy into a new Orderitem. It
     * defaults splitQty to one unit, or to the whole qty when that is 1 or less: qty 4 gives 1 and
     * qty 0.5 gives 0.5.
     */
    private Orderitem addOI(Orderitem oi){
        Orderitem saved = new Orderitem();
        ObjectUtils.restrictFieldCopy(oi, saved);
        if(oi.qty > 1)
            saved.splitQty = 1;
        else
            saved.splitQty = oi.qty;
        return  saved;
    }


    @Override
    public void onClick(View v) {
        // The plus and deduct buttons tag a pair of the direction and the row's copied Orderitem.
        if(v instanceof Button){
            Boolean plus = ((Pair<Boolean, Orderitem>)v.getTag()).first;
            Orderitem oi = ((Pair<Boolean, Orderitem>)v.getTag()).second;
            changeQty(plus, oi);
        }
    }

    public List<Orderitem> getData() {
        return ois;
    }

    /**
     * Steps by one, then clamps to the range 0 to qty. With qty 2.5 and splitQty 2, plus gives 3,
     * which is clamped to 2.5.
     */
    private void changeQty(boolean plus, Orderitem oi){
        if(plus){
            oi.splitQty += 1;
        }else{
            oi.splitQty -= 1;
        }
        if(oi.splitQty < 0)
            oi.splitQty = 0;
        if(oi.splitQty > oi.qty)
            oi.splitQty = oi.qty;
        notifyDataSetChanged();

    }



   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_split_by_item_input, parent, false);
       return new ViewHolder(v);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
       ViewHolder oHolder = (ViewHolder)holder;
       final Orderitem oi = ois.get(position);
       oHolder.tvOI.setText(StringUtil.rightAdjust(getQty(oi.qty), 4) +" "+oi.name);
       // The previous watcher is removed before setText, so filling the field for this row does
       // not write into the item bound earlier.
       if(oHolder.qtyWatcher != null)
           oHolder.etQty.removeTextChangedListener(oHolder.qtyWatcher);
       oHolder.etQty.setText(getQty(oi.splitQty));
       // Replaces the field's earlier watcher on each bind, so a change only reaches the item
       // bound to this field now.
       oHolder.qtyWatcher = new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {

           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {

           }

           @Override
           public void afterTextChanged(Editable s) {
               // A typed value below 0 or above qty is clamped and the list redrawn to show the
               // clamped value. An in-range value is stored without a redraw, so the field stays
               // as typed. Unparseable text, such as an empty field, resets to the same default
               // addOI uses.
               try{
                   double qty = Double.parseDouble(s.toString());
                   if(qty < 0){
                       oi.splitQty = 0;
                       notifyDataSetChanged();
                   }else if(qty > oi.qty){
                       oi.splitQty = oi.qty;
                       notifyDataSetChanged();
                   }else
                        oi.splitQty = qty;
               }catch(Exception e){
                   if(oi.qty > 1)
                       oi.splitQty = 1;
                   else
                       oi.splitQty = oi.qty;
                   notifyDataSetChanged();
               }
           }
       };
       oHolder.etQty.addTextChangedListener(oHolder.qtyWatcher);
       oHolder.etQty.setTag(oi);
       // Each button's tag pairs its direction with this row's Orderitem, which onClick unpacks.
       oHolder.btnDeduct.setTag(new Pair(false, oi));
       oHolder.btnDeduct.setOnClickListener(this);
       oHolder.btnPlus.setTag(new Pair(true, oi));
       oHolder.btnPlus.setOnClickListener(this);
   }

    /**
     * Formats whole quantities without a decimal part, so 2.0 shows as 2 and 0.5 as 0.5.
     */
    private String getQty(double qty){
        int i = (int)qty;
        if(i==qty)
            return ""+i;
        return ""+qty;
    }

   @Override
   public int getItemCount() {
       return ois.size();
   }

   public Object getItem(int position) {
       return "";
   }

   @Override
   public long getItemId(int position) {
       return 0;
   }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvOI;
        public EditText etQty;
        public Button btnPlus;
        public Button btnDeduct;
        /**
         * Keeps the watcher now attached to etQty, so the next bind can detach it.
         */
        public TextWatcher qtyWatcher;

        public ViewHolder(View v) {
            super(v);
            tvOI = (TextView) v.findViewById(R.id.tvItemName);
            etQty = (EditText) v.findViewById(R.id.etQty);
            btnPlus = (Button) v.findViewById(R.id.btnPLUS);
            btnDeduct = (Button) v.findViewById(R.id.btnDeduct);

        }
    }
}

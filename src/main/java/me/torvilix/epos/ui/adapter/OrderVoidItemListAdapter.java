/*
 * Builds an editable list of the order items at the positions chosen in
 * ePOSApplication.selectedPositions, read through the current ScreenShowActivity's order list
 * adapter. Each row shows an item and a split quantity, which starts at the item's full qty. The
 * user changes that quantity with the minus and plus buttons or by typing, and it is kept between
 * 0 and qty. Callers call updateData before showing the list and read the edited items back with
 * getData.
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

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class OrderVoidItemListAdapter extends RecyclerView.Adapter
        implements  View.OnClickListener {
    /**
     * Items shown, in row order; getData returns this same list, so callers see every later
     * quantity change.
     */
    List<Orderitem> ois = new ArrayList<>();

    public void updateData() {
        ois.clear();
        // Positions are read in their stored order. Each one is looked up through the activity's
        // ola adapter, so currentActivity must be a ScreenShowActivity here.
        for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
            int it = ePOSApplication.selectedPositions.get(i);
            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            ePOSApplication.getCurrentOrder();
            final Object object = ((OrderListAdapter) activity.ola).getItem(it);
            if (object instanceof Orderitem) {
                final Orderitem oi = ((Orderitem) object);
                // A parent item that has children is replaced by its children; its own child list
                // is left as it is, so a cancelled dialog changes nothing.
                if (oi.items != null && oi.items.size() > 0) {
                    for (int m = 0; m < oi.items.size(); m++) {
                        final Orderitem oii = oi.items.get(m);
                        addOI(ois, oii);
                    }
                } else {
                    addOI(ois, oi);
                }
            }
        }

        notifyDataSetChanged();
    }

    private void addOI(List<Orderitem> result, Orderitem oi){
        // Every row starts with its whole quantity chosen; for example, an item with qty 3 starts
        // at splitQty 3.
        oi.splitQty = oi.qty;
        result.add(oi);

    }

    @Override
    public void onClick(View view) {
        // The minus and plus buttons carry a Pair of (isPlus, item) set at bind time, and only
        // Button clicks are handled.
        if(view instanceof Button) {
            Boolean isPlus = (Boolean) ((Pair) view.getTag()).first;
            Orderitem oi =  (Orderitem)((Pair) view.getTag()).second;
            changeQty(isPlus, oi);
        }
    }

    public List<Orderitem> getData(){
        return ois;
    }

    /**
     * Steps by one and then clamps to 0..qty. Example: with qty 2, plus from 2 gives 3 and is held
     * at 2; minus from 0 gives -1 and becomes 0.
     */
    private void changeQty(boolean isPlus, Orderitem oi){
        if(isPlus){
            oi.splitQty += 1;
        }else {
            oi.splitQty -= 1;
        }
        if(oi.splitQty < 0){
            oi.splitQty = 0;
        }
        if(oi.splitQty > oi.qty){
            oi.splitQty = oi.qty;
        }
        // A redraw rebinds the rows, so the edit field shows the clamped value.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_split_by_item_input, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        ViewHolder holder = (ViewHolder) vh;
        final Orderitem oi = ois.get(position);
        holder.tvOI.setText(StringUtil.rightAdjust(getQty(oi.qty),4) + " " + oi.name);
        // Rows are recycled, so the previous binding's watcher is removed before setText.
        // Otherwise the programmatic text would be written into whichever item that watcher
        // captured.
        if (holder.watcher != null) {
            holder.etQty.removeTextChangedListener(holder.watcher);
        }
        holder.etQty.setText(getQty(oi.splitQty));
        // A new watcher is added every time the row is bound, replacing the one from the
        // previous binding.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    // The typed text is parsed as a double, so "1.5" is accepted for items with
                    // fractional quantities.
                    double splitQty =  Double.parseDouble(s.toString());
                    if(splitQty < 0){
                        oi.splitQty = 0;
                        notifyDataSetChanged();
                    }else if(splitQty > oi.qty){
                        oi.splitQty = oi.qty;
                        notifyDataSetChanged();
                    }else{
                        // An in-range value is stored without a redraw, so the field being typed
                        // in is left untouched.
                        oi.splitQty =  splitQty;
                    }
                }catch(Exception e){
                    // Text that does not parse, such as an emptied field, sets the quantity to 1,
                    // or to qty when qty is 1 or less. The redraw writes that value back; for
                    // example, clearing the field for an item with qty 3 shows 1.
                    if(oi.qty > 1) {
                        oi.splitQty = 1;
                    }else{
                        oi.splitQty = oi.qty;
                    }
                    notifyDataSetChanged();
                }
            }
        };
        holder.etQty.addTextChangedListener(holder.watcher);
        holder.etQty.setTag(oi);
        holder.btnDeduct.setTag(new Pair(false, oi));
        holder.btnDeduct.setOnClickListener(this);
        holder.btnPlus.setTag(new Pair(true, oi));
        holder.btnPlus.setOnClickListener(this);
    }

    /**
     * Whole numbers drop the decimal part, so 2.0 becomes "2", while 2.5 stays "2.5".
     */
    private String getQty(double qty){
        int qtyInt = (int)qty;

        if( qtyInt == qty){
            return qtyInt +"";
        }else {
            return qty + "";
        }
    }

    public int getItemCount() {
        return ois.size();
    }

    public Object getItem(int it) {
        return "";
    }

    @Override
    public long getItemId(int it) {
        return 0L;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvOI;
        public Button btnDeduct;
        public EditText etQty;
        public Button btnPlus;
        /**
         * Keeps the watcher currently attached to etQty so the next bind can remove it.
         */
        public TextWatcher watcher;

        public ViewHolder(View view) {
            super(view);
            tvOI = (TextView) view.findViewById(R.id.tvItemName);
            etQty = (EditText)view.findViewById(R.id.etQty);
            btnPlus = (Button) view.findViewById(R.id.btnPLUS);
            btnDeduct = (Button) view.findViewById(R.id.btnDeduct);
        }
    }
}

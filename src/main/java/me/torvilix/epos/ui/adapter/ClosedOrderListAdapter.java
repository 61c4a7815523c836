/*
 * Backs a RecyclerView of closed orders. updateList puts a null entry at position 0, which binds
 * as a blank row, followed by the caller's orders. Each order row shows id, total, table or tab,
 * closer, terminal, and open and close times, and its main view is tagged with a Pair of position
 * text and order id. A click parses that tag, marks the position for a yellow highlight, redraws,
 * and starts a RecallFullOrderTask for the order id.
 */
package me.torvilix.epos.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.RecallFullOrderTask;
import me.torvilix.epos.ePOSApplication;

public class ClosedOrderListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public String              TAG    = "ListADAPTER";
    /**
     * After updateList, position 0 holds the null blank entry, so order n of the caller's list
     * sits at position n + 1.
     */
    private List<Order> datas	= new ArrayList<Order>(10);
    DateFormat DAY = new SimpleDateFormat("");

    /**
     * Highlighted position; stays -1 until a row is clicked.
     */
    private int idx = -1;
    
    public void updateList(List<Order> datas){
    	this.datas.clear();
    	// A null argument makes addAll throw, after the list has already been cleared.
    	this.datas.add(null);
		this.datas.addAll(datas);
    	notifyDataSetChanged();
    }

    public Object getItem(int idx){
    	return this.datas.get(idx);
    }
    
    @Override
    public long getItemId(int idx){
    	return 0;
    }

	@Override
	public void onClick(View v) {
        try{
			// A view without a tag makes the cast yield null and the dereference throw; the
			// exception is caught, so nothing happens.
			Pair<String, Long> pair = (Pair<String, Long>)v.getTag();
        	idx = Integer.parseInt(pair.first);
			Long id = (Long)pair.second;
			// Redraws first so the highlight moves to the clicked row before the recall task runs.
			notifyDataSetChanged();

			new RecallFullOrderTask(id).execute();
        } catch(Exception e){
        	e.printStackTrace();
        }
	}

	public static class ViewHolder extends RecyclerView.ViewHolder{

		public TextView id;
		public TextView openTime;
		public TextView closeTime;
		public TextView closedBy;
		public TextView closedTermID;
		public TextView tabName;
		public TextView tableNumber;
		public TextView totalAmount;
		public ViewGroup main;

		public ViewHolder(View v) {
			super(v);
			id = (TextView) v.findViewById(R.id.oid);
			tableNumber = (TextView) v.findViewById(R.id.tableNumber);
			main = (ViewGroup) v.findViewById(R.id.main);
			tabName = (TextView) v.findViewById(R.id.tabName);
			totalAmount = (TextView) v.findViewById(R.id.totalAmt);
			closedBy = (TextView) v.findViewById(R.id.closedBy);
			closedTermID = (TextView) v.findViewById(R.id.closedTerm);
			openTime = (TextView) v.findViewById(R.id.openTime);
			closeTime = (TextView) v.findViewById(R.id.closeTime);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.closedorderlistwide, parent, false);
		ViewHolder viewHolder = new ViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		if(ePOSApplication.IS_HAND_HELD){
		    DAY = new SimpleDateFormat("");
		}

		Order order = datas.get(position);
		ViewHolder viewHolder = (ViewHolder)holder;
		// Holders are recycled, so the id background is reset before any per-order colour is
		// applied.
		viewHolder.id.setBackgroundResource(R.color.white);

		viewHolder.main.setOnClickListener(this);
		if(order!=null) {
            viewHolder.id.setText(order.id+"");
			// With isFiskalTrust set, the id cell turns orange when the response starts with
			// FTSTATE or is empty; a null response leaves it white.
			if(ePOSApplication.isFiskalTrust && order.response !=null
                    && (order.response.startsWith("FTSTATE") || order.response.length() == 0) ){
                viewHolder.id.setBackgroundResource(R.color.material_orange_500);
            } else {
                viewHolder.id.setBackgroundResource(R.color.white);
            }
            viewHolder.totalAmount.setText(StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(order.orderTotal)+"",10));
            // A tab name, when set, replaces the table id; with neither, the cell holds a single
            // space.
            viewHolder.tableNumber.setText(" ");
            if (order.tableID != null) {
                viewHolder.tableNumber.setText("" + order.tableID);
            }
            if (order.tabName != null) {
                viewHolder.tableNumber.setText("" + order.tabName);
            }
            if(order.closeByStaffName != null){
                viewHolder.closedBy.setText(order.closeByStaffName);
            } else {
                viewHolder.closedBy.setText(" ");
            }
            viewHolder.closedTermID.setText(order.closeByTermID+"");
            try {
                // Any formatting failure, such as a missing time, shows a blank instead of failing
                // the bind.
                viewHolder.openTime.setText(DAY.format(order.startTime));
            }catch(Exception e){
                viewHolder.openTime.setText(" ");
            }
            try {
                viewHolder.closeTime.setText(DAY.format(order.closeTime));
            }catch(Exception e){
                viewHolder.closeTime.setText(" ");
            }
        } else {
            // The null placeholder entry clears every field, so recycled text does not show.
            viewHolder.id.setText("");
            viewHolder.closeTime.setText("");
            viewHolder.openTime.setText("");
            viewHolder.closedBy.setText("");
            viewHolder.closedTermID.setText("");
            viewHolder.tabName.setText("");
            viewHolder.tableNumber.setText("");
            viewHolder.totalAmount.setText("");
        }
        // Only rows for orders with an id get a new tag.
        if(order!=null && order.id !=null) {
            viewHolder.main.setTag(new Pair<String, Long>(position + "", order.id));
        }
        if(position == idx){
            viewHolder.main.setBackgroundColor(Color.YELLOW);
        } else {
            viewHolder.main.setBackgroundColor(Color.TRANSPARENT);
        }
		// Row height is fixed at 50 pixels, since layout params are in pixels.
		viewHolder.main.getLayoutParams().height = 50;
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}
}

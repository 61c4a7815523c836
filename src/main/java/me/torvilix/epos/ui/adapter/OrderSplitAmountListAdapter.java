/*
 * Lists the split-by-amount choices for the current order. Each row's button shows a guest count,
 * each guest's share of the order's split amount, and a star on the count already chosen. A click
 * writes that count into the order, redraws all rows so the star moves, and then calls
 * UIManager.updateOrder.
 */
package me.torvilix.epos.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;

/**
 * Split by amount: one row for each number of guests from 2 to MAX_SPLIT with each guest's
 * share of the current order; a tap sets the order's split (Order.splitinput, splitamt).
 */
public class OrderSplitAmountListAdapter extends RecyclerView.Adapter<OrderSplitAmountListAdapter.ViewHolder>
		implements View.OnClickListener {
	public static final int MAX_SPLIT = 10;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.keyboard_button_view, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions start at 0 while the smallest split is two guests, so position 0 is 2 and
		// position 8 is MAX_SPLIT.
		int n = position + 2;
		Order order = ePOSApplication.getCurrentOrder();
		holder.button.setText(n + " x " + ePOSApplication.currency.getSymbol()
				+ ePOSApplication.currency.getDF().format(order.getSplitAmt() / n)
				+ (order.splitinput == n ? "  *" : ""));
		// The guest count rides on the button, so onClick needs no position lookup.
		holder.button.setTag(n);
		holder.button.setOnClickListener(this);
	}

	@Override
	public int getItemCount() {
		// Nine rows, for guest counts 2 through 10.
		return MAX_SPLIT - 1;
	}

	@Override
	public void onClick(View v) {
		int n = (Integer) v.getTag();
		Order order = ePOSApplication.getCurrentOrder();
		order.splitinput = n;
		order.splitamt = order.getSplitAmt();
		notifyDataSetChanged();
		UIManager.updateOrder();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public Button button;

		public ViewHolder(View view) {
			super(view);
			button = (Button) view.findViewById(R.id.button);
		}
	}
}

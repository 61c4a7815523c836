package me.torvilix.epos;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ui.adapter.DualOrderListAdapter;

/**
 * The customer's screen on a second display: the lines of the current order.
 */
public class DualPresentation extends Presentation {
	private static DualPresentation instance;
	private DualOrderListAdapter adapter;

	public DualPresentation(Context outerContext, Display display) {
		super(outerContext, display);
		instance = this;
	}

	public static DualPresentation getInsstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = new RecyclerView(getContext());
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new DualOrderListAdapter();
		list.setAdapter(adapter);
		setContentView(list);
	}

	public void updateOrder(Order order) {
		if (adapter != null) {
			adapter.updateList();
			adapter.notifyDataSetChanged();
		}
	}
}

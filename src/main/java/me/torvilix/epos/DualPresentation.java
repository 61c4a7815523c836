/*
 * Shows the current order on a secondary display as a black vertical layout, with a list filling
 * the free height above a large white total line. The constructor stores the newest instance in a
 * static field that getInsstance returns. onCreate builds the views. updateOrder may be called
 * from any thread; it posts the refresh to the main looper, where the adapter reloads and the
 * total is rewritten. A call that runs before onCreate has built the views changes nothing.
 */
package me.torvilix.epos;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ui.adapter.DualOrderListAdapter;

/**
 * The customer display on a second screen (pole display type "DUAL"): the current order's items,
 * charges and tenders (DualOrderListAdapter) and its total. LoginActivity shows it;
 * PiDisplayManager passes it each changed order.
 */
public class DualPresentation extends Presentation {

    /**
     * Null until the first presentation is constructed; each later construction replaces it.
     */
    private static DualPresentation instance;

    /**
     * Created with the object rather than in onCreate, so it exists before the list view does.
     */
    private final DualOrderListAdapter adapter = new DualOrderListAdapter();
    /**
     * Null until onCreate runs; updateOrder checks it to skip refreshes while the views are not
     * built yet.
     */
    private TextView totalView;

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
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Height 0 with weight 1 gives the list all the height left over by the total view, which
        // is added next at its own size.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        totalView = new TextView(getContext());
        totalView.setTextSize(36);
        totalView.setTextColor(Color.WHITE);
        root.addView(totalView);
        setContentView(root);
    }

    public void updateOrder(final Order order) {
        // Views may only be touched on the main thread, so the refresh is always posted there,
        // whatever thread calls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (totalView == null || order == null) return;
                // updateList takes no order, so the list is reloaded from the adapter's own
                // source; the order argument only supplies the total.
                adapter.updateList();
                adapter.notifyDataSetChanged();
                // Produces the text "Total", the currency symbol, a space and the formatted
                // amount.
                totalView.setText("Total " + ePOSApplication.currency.getSymbol() + " "
                        + ePOSApplication.currency.getDF().format(order.getTotal()));
            }
        });
    }
}

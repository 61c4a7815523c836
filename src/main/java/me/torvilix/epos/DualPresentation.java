package me.torvilix.epos;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;

/**
 * The customer display on a second screen (pole display type "DUAL"): the lines of the current
 * order and its total. LoginActivity shows it; PiDisplayManager passes it each changed order.
 */
public class DualPresentation extends Presentation {

    private static DualPresentation instance;

    private TextView linesView;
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
        ScrollView scroll = new ScrollView(getContext());
        linesView = new TextView(getContext());
        linesView.setTextSize(24);
        scroll.addView(linesView);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        totalView = new TextView(getContext());
        totalView.setTextSize(36);
        root.addView(totalView);
        setContentView(root);
    }

    public void updateOrder(final Order order) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (linesView == null || order == null) return;
                StringBuilder sb = new StringBuilder();
                if (order.orderitems != null) {
                    for (Orderitem oi : order.orderitems) {
                        sb.append(PiDisplayManager.DF.format(oi.qty)).append(" x ").append(oi.name)
                                .append("  ").append(ePOSApplication.currency.getDF().format(oi.linetotal)).append('\n');
                    }
                }
                linesView.setText(sb.toString());
                totalView.setText("Total " + ePOSApplication.currency.getSymbol() + " "
                        + ePOSApplication.currency.getDF().format(order.getTotal()));
            }
        });
    }
}

package me.torvilix.epos.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shown after an order is paid: the total, the amount tendered and the change due. Dismissing it
 * (its button, or the drawer closing) lets the caller save the order.
 */
public class ChangeDialog extends Dialog {

    /** Set once the dialog is being dismissed, so that a second close does not save twice. */
    public AtomicBoolean isClosing = new AtomicBoolean(false);

    private boolean dim = true;
    private float widthScale = 1f;
    private float heightScale = 1f;
    private final TextView totalView;
    private final TextView tenderedView;
    private final TextView changeView;

    public ChangeDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        totalView = new TextView(context);
        tenderedView = new TextView(context);
        changeView = new TextView(context);
        changeView.setTextSize(30);
        root.addView(totalView);
        root.addView(tenderedView);
        root.addView(changeView);
        Button close = new Button(context);
        close.setText("OK");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClosing.getAndSet(true)) {
                    dismiss();
                }
            }
        });
        root.addView(close);
        setContentView(root);
    }

    public ChangeDialog dimEnabled(boolean dim) {
        this.dim = dim;
        return this;
    }

    public ChangeDialog widthScale(float scale) {
        this.widthScale = scale;
        return this;
    }

    public ChangeDialog heightScale(float scale) {
        this.heightScale = scale;
        return this;
    }

    public void update(String total, String tendered, String change) {
        totalView.setText("Total: " + total);
        tenderedView.setText("Tendered: " + tendered);
        changeView.setText("Change: " + change);
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            getWindow().setLayout((int) (dm.widthPixels * widthScale), (int) (dm.heightPixels * heightScale));
            if (!dim) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }
}

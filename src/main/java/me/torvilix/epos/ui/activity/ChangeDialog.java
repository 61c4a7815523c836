/*
 * Fills three labels through update() and sizes its window on every show() from the display size
 * and the scale fields, which the chained setters change; a setter called while the dialog is
 * showing takes effect only at the next show().
 */
package me.torvilix.epos.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.R;

/**
 * Shown after a cash payment: the order's total, the amount tendered and the change due.
 * It closes on its button or when the drawer is closed (isClosing guards a second close).
 */
public class ChangeDialog extends Dialog {
	/**
	 * Public and atomic, so code outside the dialog can test and set it; the close button sets it
	 * before dismissing.
	 */
	public AtomicBoolean isClosing = new AtomicBoolean(false);
	/**
	 * Fractions of the display's width and height: 0.5 on a 1280-pixel-wide display gives a
	 * 640-pixel-wide window.
	 */
	private float widthScale = 0.5f;
	private float heightScale = 0.9f;
	private boolean dimEnabled = true;
	private final TextView tvTotal;
	private final TextView tvTendered;
	private final TextView tvChange;

	public ChangeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_change);
		tvTotal = (TextView) findViewById(R.id.tvChangeTotal);
		tvTendered = (TextView) findViewById(R.id.tvChangeTendered);
		tvChange = (TextView) findViewById(R.id.tvChangeDue);
		findViewById(R.id.btnChangeClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isClosing.set(true);
				dismiss();
			}
		});
	}

	public ChangeDialog dimEnabled(boolean dim) {
		this.dimEnabled = dim;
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
		tvTotal.setText(total);
		tvTendered.setText(tendered);
		tvChange.setText(change);
	}

	@Override
	public void show() {
		// Size and dim flag are applied only after super.show() has put the window up.
		super.show();
		Window w = getWindow();
		if (w != null) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			// The int cast truncates: 0.9 of 1081 pixels is 972.9, which becomes 972.
			w.setLayout((int) (dm.widthPixels * widthScale), (int) (dm.heightPixels * heightScale));
			// When dimming is enabled the window keeps its default flags; only disabling touches
			// them.
			if (!dimEnabled)
				w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}
}

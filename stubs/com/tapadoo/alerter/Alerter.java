// Stand-in for tapadoo's Alerter (not served on Maven Central): a coloured banner with a title and
// a text over the top of the activity, gone after its duration; hide() removes the one shown.
package com.tapadoo.alerter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Alerter {
	private static final String TAG = "Alerter";
	private static View current;
	private final Activity activity;
	private String title = "";
	private String text = "";
	private int backgroundRes;
	private long duration = 3000;
	private View.OnClickListener onClick;

	private Alerter(Activity activity) {
		this.activity = activity;
	}

	public static Alerter create(Activity activity) {
		return new Alerter(activity);
	}

	public Alerter setTitle(String title) {
		this.title = title;
		return this;
	}

	public Alerter setText(String text) {
		this.text = text;
		return this;
	}

	public Alerter setBackgroundColorRes(int colorRes) {
		backgroundRes = colorRes;
		return this;
	}

	/**
	 * The icon is ignored in this stub, unlike Alerter, which shows the given drawable in the
	 * banner.
	 */
	public Alerter setIcon(int iconRes) {
		return this;
	}

	public Alerter setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public Alerter setOnClickListener(View.OnClickListener l) {
		onClick = l;
		return this;
	}

	public View show() {
		Log.e(TAG, title + (text.length() > 0 ? " " + text : ""));
		if (activity == null)
			return null;
		// The banner is a plain layout added and removed without animation, unlike Alerter's
		// alert, which slides in and out at the top.
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.VERTICAL);
		if (backgroundRes != 0)
			bar.setBackgroundColor(activity.getResources().getColor(backgroundRes));
		TextView t = new TextView(activity);
		t.setText(title);
		bar.addView(t);
		if (text.length() > 0) {
			TextView tx = new TextView(activity);
			tx.setText(text);
			bar.addView(tx);
		}
		if (onClick != null)
			bar.setOnClickListener(onClick);
		hide();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		decor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		current = bar;
		final View shown = bar;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				if (current == shown)
					hide();
			}
		}, duration);
		return bar;
	}

	public static void hide() {
		if (current != null && current.getParent() != null)
			((ViewGroup) current.getParent()).removeView(current);
		current = null;
	}
}

/*
 * Puts a vertical column of three buttons into an overlay window at the top right of the screen.
 * show and hide add and remove that view through WindowManager, and the shown flag stops either
 * from running twice in a row.
 */
package me.torvilix.epos.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A small window floating over the app, with three counters (new, ready, in progress orders).
 */
public class FloatingView {
	public View mView;
	public Button btnN;
	public Button btnR;
	public Button btnI;
	private final WindowManager wm;
	private final WindowManager.LayoutParams lp;
	private boolean shown;

	public FloatingView(Context context) {
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		btnN = new Button(context);
		btnR = new Button(context);
		btnI = new Button(context);
		ll.addView(btnN);
		ll.addView(btnR);
		ll.addView(btnI);
		mView = ll;
		// TYPE_APPLICATION_OVERLAY needs the app's draw-over-other-apps permission, and
		// FLAG_NOT_FOCUSABLE lets key input reach the window below.
		lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.END;
	}

	public void show() {
		if (!shown) {
			wm.addView(mView, lp);
			shown = true;
		}
	}

	public void hide() {
		if (shown) {
			wm.removeView(mView);
			shown = false;
		}
	}
}

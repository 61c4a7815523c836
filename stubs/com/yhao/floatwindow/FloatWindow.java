// Stand-in for yhao FloatWindow (not served on Maven Central): one view floating over the app's
// windows at a given place, built by chained calls, then shown or hidden; destroy removes it.
package com.yhao.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class FloatWindow {
	private static IFloatWindow window;

	public static IFloatWindow get() {
		return window;
	}

	public static void destroy() {
		if (window != null) {
			window.hide();
			window = null;
		}
	}

	public static B with(Context context) {
		return new B(context);
	}

	public static class B {
		private final Context context;
		private View view;
		private int x, y;
		private int width = WindowManager.LayoutParams.WRAP_CONTENT;
		private int height = WindowManager.LayoutParams.WRAP_CONTENT;

		B(Context context) {
			this.context = context;
		}

		public B setView(View view) {
			this.view = view;
			return this;
		}

		public B setX(int x) {
			this.x = x;
			return this;
		}

		public B setY(int y) {
			this.y = y;
			return this;
		}

		public B setWidth(int width) {
			this.width = width;
			return this;
		}

		public B setHeight(int height) {
			this.height = height;
			return this;
		}

		/**
		 * Both arguments are ignored in this stub, so the window does not follow which activity is
		 * in front, unlike FloatWindow, where they choose the activities that show or hide it.
		 */
		public B setFilter(boolean show, Class... activities) {
			return this;
		}

		public void build() {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.TOP | Gravity.START;
			lp.x = x;
			lp.y = y;
			window = new IFloatWindow() {
				boolean shown;

				@Override
				public void show() {
					if (!shown) {
						wm.addView(view, lp);
						shown = true;
					}
				}

				@Override
				public void hide() {
					if (shown) {
						wm.removeView(view);
						shown = false;
					}
				}

				@Override
				public View getView() {
					return view;
				}
			};
		}
	}
}

// Stand-in for flyco dialog's NormalDialog (not served on Maven Central): a dialog with an
// optional title, a message and up to three buttons, set up by chained calls.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;

public class NormalDialog extends Dialog {
	private boolean titleShow = true;
	private String title = "Tip";
	private String content = "";
	private float contentTextSize = 17;
	private int contentGravity = Gravity.CENTER_VERTICAL;
	private int contentTextColor = Color.BLACK;
	private float[] btnTextSizes = { 15, 15, 15 };
	private int btnNum = 2;
	private String[] btnTexts = { "Cancel", "OK", "Continue" };
	private OnBtnClickL[] listeners = new OnBtnClickL[3];
	private float widthScale = 0.88f;
	private final Button[] buttons = new Button[3];

	public NormalDialog(Context context) {
		super(context);
	}

	public NormalDialog isTitleShow(boolean show) {
		titleShow = show;
		return this;
	}

	public NormalDialog title(String title) {
		this.title = title;
		return this;
	}

	public NormalDialog cornerRadius(float r) {
		return this;
	}

	public NormalDialog content(String content) {
		this.content = content;
		return this;
	}

	public NormalDialog contentTextSize(float size) {
		contentTextSize = size;
		return this;
	}

	public NormalDialog contentGravity(int gravity) {
		contentGravity = gravity;
		return this;
	}

	public NormalDialog contentTextColor(int color) {
		contentTextColor = color;
		return this;
	}

	public NormalDialog dividerColor(int color) {
		return this;
	}

	public NormalDialog btnTextSize(float... sizes) {
		for (int i = 0; i < sizes.length && i < 3; i++)
			btnTextSizes[i] = sizes[i];
		return this;
	}

	public NormalDialog btnNum(int num) {
		btnNum = Math.max(1, Math.min(3, num));
		return this;
	}

	public NormalDialog btnText(String... texts) {
		for (int i = 0; i < texts.length && i < 3; i++)
			btnTexts[i] = texts[i];
		return this;
	}

	public NormalDialog widthScale(float scale) {
		widthScale = scale;
		return this;
	}

	public NormalDialog heightScale(float scale) {
		return this;
	}

	public void setOnBtnClickL(OnBtnClickL... ls) {
		for (int i = 0; i < ls.length && i < 3; i++)
			listeners[i] = ls[i];
	}

	/** the button at index, once the dialog is shown */
	public Button getButton(int index) {
		return buttons[index];
	}

	@Override
	public void show() {
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		if (titleShow) {
			TextView t = new TextView(getContext());
			t.setText(title);
			root.addView(t);
		}
		TextView c = new TextView(getContext());
		c.setText(content);
		c.setTextSize(contentTextSize);
		c.setGravity(contentGravity);
		c.setTextColor(contentTextColor);
		root.addView(c);
		LinearLayout row = new LinearLayout(getContext());
		for (int i = 0; i < btnNum; i++) {
			final int idx = i;
			Button b = new Button(getContext());
			b.setText(btnTexts[i]);
			b.setTextSize(btnTextSizes[i]);
			b.setOnClickListener(v -> {
				if (listeners[idx] != null)
					listeners[idx].onBtnClick();
				else
					dismiss();
			});
			buttons[i] = b;
			row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(row);
		setContentView(root);
		super.show();
		if (getWindow() != null)
			getWindow().setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * widthScale),
					ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}

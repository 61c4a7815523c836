// Stand-in for flyco tablayout's SegmentTabLayout (not served on Maven Central): a row of text
// tabs, one selected at a time; a tap selects a tab and tells the listener.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {
	private int currentTab;
	private OnTabSelectListener listener;

	public SegmentTabLayout(Context context) {
		this(context, null);
	}

	public SegmentTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setTabData(String[] titles) {
		removeAllViews();
		for (int i = 0; i < titles.length; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position == currentTab) {
						if (listener != null) listener.onTabReselect(position);
					} else {
						setCurrentTab(position);
						if (listener != null) listener.onTabSelect(position);
					}
				}
			});
			addView(tab);
		}
		setCurrentTab(Math.min(currentTab, Math.max(0, titles.length - 1)));
	}

	public void setOnTabSelectListener(OnTabSelectListener listener) {
		this.listener = listener;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(int position) {
		currentTab = position;
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setBackgroundColor(i == position ? Color.DKGRAY : Color.TRANSPARENT);
			tab.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
		}
	}
}

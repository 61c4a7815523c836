// Stand-in for BaseRecyclerViewAdapterHelper's OnItemClickListener (not served on Maven Central):
// added to a RecyclerView as a touch listener, it reports a tap on an item with its adapter,
// view and position.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
	private GestureDetector detector;

	public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

	@Override
	public boolean onInterceptTouchEvent(final RecyclerView rv, MotionEvent e) {
		if (detector == null) {
			detector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent ev) {
					View child = rv.findChildViewUnder(ev.getX(), ev.getY());
					if (child != null && rv.getAdapter() instanceof BaseQuickAdapter) {
						int position = rv.getChildAdapterPosition(child);
						if (position != RecyclerView.NO_POSITION) {
							onSimpleItemClick((BaseQuickAdapter) rv.getAdapter(), child, position);
						}
					}
					return true;
				}
			});
		}
		detector.onTouchEvent(e);
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}

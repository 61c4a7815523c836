/*
 * Loads every Screen row once, when the adapter is built, and shows each one as a named button in
 * a grid. Each button's tag carries its Screen. A click opens ScreenShowActivity with that
 * screen's recordID under the SCREENID extra, then finishes the hosting activity.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

/**
 * The back-office screens as a grid of buttons; a tap opens that screen on the order screen.
 */
public class ScreenAdapter extends BaseAdapter implements View.OnClickListener {
	private final BaseActivity context;
	private List<Screen> screens = new ArrayList<Screen>();

	@SuppressWarnings("unchecked")
	public ScreenAdapter(BaseActivity context) {
		this.context = context;
		try {
			// On any failure the list stays the empty one from the field initialiser, so the grid
			// shows no buttons instead of crashing.
			screens = DAO.getInstance().getDao(Screen.class).queryForAll();
		} catch (Exception e) {
			LogUtils.e("SCREENADAPTER", "screens " + e.getMessage());
		}
	}

	@Override
	public int getCount() {
		return screens.size();
	}

	@Override
	public Object getItem(int position) {
		return screens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cv = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.keyboard_button_view, parent, false);
		Button b = (Button) cv.findViewById(R.id.button);
		Screen s = screens.get(position);
		b.setText(s.name);
		// The tag lets onClick find the Screen without knowing the position.
		b.setTag(s);
		b.setOnClickListener(this);
		return cv;
	}

	@Override
	public void onClick(View v) {
		Screen s = (Screen) v.getTag();
		Intent i = new Intent(context, ScreenShowActivity.class);
		i.putExtra("SCREENID", s.recordID);
		context.startActivity(i);
		// Finishing removes this activity from the back stack, so going back from the opened
		// screen does not return here.
		context.finish();
	}
}

package me.torvilix.epos.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.ePOSApplication;

/**
 * The order screen: shows the back-office screen named by the SCREENID extra (its buttons built by
 * ScreenObserver) beside the check window with the current order.
 */
public class ScreenShowActivity extends BaseActivity {
	public static final int SET_TABLE_ID_REQUEST = 1001;
	public static final int SET_TABLE_ID_REQUEST_ONLY = 1002;
	/** buttons are laid out on a 1024 wide design; ratio1 scales columns, ratio2 rows */
	public static float ratio1 = 1.29f;
	public static float ratio2 = 1.81f;
	public static long SHOW_SCREEN_ID_FOR_HANDHELD = 0;

	public ViewGroup parent;
	public RecyclerView vOrderList;
	public RecyclerView.Adapter ola;
	public RecyclerView.Adapter splitA;
	public ViewGroup vAutoMenu;
	public ViewGroup vAutoMod;
	public HashMap<String, ViewGroup> screens = new HashMap<String, ViewGroup>();
	public HashMap<String, View> tblBtns = new HashMap<String, View>();
	public HashMap<PLU, android.widget.Button> pluBtns = new HashMap<PLU, android.widget.Button>();
	ScreenObserver observer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_show);
		parent = (ViewGroup) findViewById(R.id.parent);
		vOrderList = (RecyclerView) findViewById(R.id.orderlist);
		vOrderList.setLayoutManager(new LinearLayoutManager(this));
		observer = new ScreenObserver(this);
		Long id = (Long) getIntent().getSerializableExtra("SCREENID");
		showScreen(id == null ? Long.valueOf(ePOSApplication.WBO_SCREEN_ID) : id);
	}

	@Override
	public void showScreen(Long id) {
		Screen s = DataSource.getScreen(id);
		if (s != null)
			observer.showScreen(s);
	}

	/** the first screen of the employee, as after sign-in */
	public static void returnHome() {
		if (ePOSApplication.currentActivity instanceof ScreenShowActivity)
			ePOSApplication.currentActivity.showScreen(Long.valueOf(ePOSApplication.WBO_SCREEN_ID));
	}

	/** takes the screen's button layout off, before the next one is added */
	public void removeHolder() {
		parent.removeAllViews();
	}

	public void showHideCheckWindow(boolean show) {
		vOrderList.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** places the check window where the screen's placeholder button is */
	public void setCheckWindow(int tlCol, int tlRow, int width, int height) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * ratio1 * ePOSApplication.WIDTH / 1024f),
				(int) (height * ratio2));
		vOrderList.setLayoutParams(lp);
		vOrderList.setX((int) (tlCol * ratio1 * ePOSApplication.WIDTH / 1024f));
		vOrderList.setY((tlRow - 50) * ratio2 + 20);
		vOrderList.setVisibility(View.VISIBLE);
	}

	public void setSelfCheckWindow(int tlCol, int tlRow, int width, int height) {
		setCheckWindow(tlCol, tlRow, width, height);
	}

	@Override
	public void updateOrder() {
		if (ola != null)
			ola.notifyDataSetChanged();
	}

	public void updateSplits(Order o) {
		if (splitA != null)
			splitA.notifyDataSetChanged();
	}

	public boolean checkIsEmpty() {
		Order o = ePOSApplication.getCurrentOrder();
		return o.orderitems == null || o.orderitems.size() == 0;
	}

	// The order-screen actions below belong to the order screen's part (tables, tabs, tickets).
	public void updateTableStatus() {
	}

	public void addToOpenTab() {
	}

	public void startBarTab() {
	}

	public void showPrintTokenDialog() {
	}

	/** A code read by a terminal's scanner (PAX, NewCastles): handled as any scanned code. */
	public void scanned(String s, boolean fromTerminal) {
		scanned(s);
	}
}

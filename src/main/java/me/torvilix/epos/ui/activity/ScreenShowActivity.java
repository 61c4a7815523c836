package me.torvilix.epos.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.torvilix.epos.R;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.hardware.printing.ToTicket;
import me.torvilix.epos.db.CheckTableIDStatusTask;
import me.torvilix.epos.db.CheckTableStatusTask;
import me.torvilix.epos.db.RecallOpenOrderTask;
import me.torvilix.epos.db.OpenTableTask;
import me.torvilix.epos.db.RecallTableTask;
import me.torvilix.epos.TabManager;
import me.torvilix.epos.function.funcs.OpenNewBarTabFunction;
import me.torvilix.epos.function.funcs.RecallCheckFunction;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.function.funcs.PLUTypeFunction;
import me.torvilix.epos.security.SecurityTaskKt;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.ui.adapter.OrderSplitListAdapter;
import me.torvilix.epos.ui.automenu.AutoMenuManager;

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
	/** the split checks of the order (one numbered button each), at the foot of the check window */
	RecyclerView vSplitList;
	/** the order's total and tax under the check window */
	TextView vTotal;
	public RecyclerView.Adapter ola;
	public RecyclerView.Adapter splitA;
	public ViewGroup vAutoMenu;
	public ViewGroup vAutoMod;
	public HashMap<String, ViewGroup> screens = new HashMap<String, ViewGroup>();
	/**
	 * These are the table buttons of the screen shown. While it is empty, no table status is asked
	 * for.
	 */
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
		ola = new OrderListAdapter();
		vOrderList.setAdapter(ola);
		vTotal = (TextView) findViewById(R.id.ordertotal);
		vSplitList = (RecyclerView) findViewById(R.id.splitlist);
		vSplitList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		splitA = new OrderSplitListAdapter();
		vSplitList.setAdapter(splitA);
		// the auto menu and auto modifier panels lie over the screen, hidden until shown
		ViewGroup root = (ViewGroup) findViewById(R.id.screenroot);
		// The panels are inflated without attaching, then added last, so they take the root's
		// layout params and draw over the screen.
		vAutoMenu = (ViewGroup) getLayoutInflater().inflate(R.layout.view_automenu, root, false);
		vAutoMod = (ViewGroup) getLayoutInflater().inflate(R.layout.view_mod, root, false);
		root.addView(vAutoMenu);
		root.addView(vAutoMod);
		// INVISIBLE rather than GONE, so the panels are still measured and laid out while hidden.
		vAutoMenu.setVisibility(View.INVISIBLE);
		vAutoMod.setVisibility(View.INVISIBLE);
		// a new panel: the auto menu looks its lists up again
		AutoMenuManager.getInstance().reset();
		// the scale's manager listens for scale items rung up on this screen
		me.torvilix.epos.hardware.scale.ScaleManager.getInstance().init();
		// The observer must exist before showScreen(), which hands the screen to it.
		observer = new ScreenObserver(this);
		Long id = (Long) getIntent().getSerializableExtra("SCREENID");
		// Without a SCREENID extra, the screen named by WBO_SCREEN_ID is shown.
		showScreen(id == null ? Long.valueOf(ePOSApplication.WBO_SCREEN_ID) : id);
		updateOrder();
	}

	/** the table number typed in QtyActivity: 1001 sets it and sends the order, 1002 only sets it */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked check is handled first and returns, since such results carry no TABLEID.
		super.onActivityResult(requestCode, resultCode, data);
		// the check picked in RecallActivity: added to (160) or recalled as the current order
		if (resultCode == RESULT_OK && data != null && data.hasExtra("ORDERID")) {
			if (requestCode == RecallCheckFunction.ADD_TO_BAR_TAB)
				TabManager.addToTab(data.getLongExtra("ORDERID", -1), data.getStringExtra("TAB"));
			else
				new RecallTableTask(data.getLongExtra("ORDERID", -1), 0L, null).execute();
			return;
		}
		// A cancelled pad or a result without a table number changes nothing.
		if (resultCode != RESULT_OK || data == null || data.getStringExtra("TABLEID") == null)
			return;
		// IS_SERVER is a Boolean. Boolean.FALSE.equals() sends a null value to the last branch
		// instead of failing on unboxing.
		if (requestCode == SET_TABLE_ID_REQUEST)
			new CheckTableIDStatusTask(this, data.getStringExtra("TABLEID"), CheckTableIDStatusTask.CMD_SAVE).execute();
		else if (requestCode == SET_TABLE_ID_REQUEST_ONLY && Boolean.FALSE.equals(ePOSApplication.IS_SERVER))
			// a client terminal opens the table on the server (TBL_GET), which locks it there
			new OpenTableTask(this, data.getStringExtra("TABLEID"), 0, 0L).execute();
		else if (requestCode == SET_TABLE_ID_REQUEST_ONLY)
			new CheckTableIDStatusTask(this, data.getStringExtra("TABLEID"), CheckTableIDStatusTask.CMD_CHANGE_ONLY).execute();
	}

	@Override
	public void showScreen(Long id) {
		Screen s = DataSource.getScreen(id);
		// An unknown id leaves the current screen as it is.
		if (s != null)
			observer.showScreen(s);
	}

	/** the first screen of the employee, as after sign-in */
	public static void returnHome() {
		// This does nothing unless the order screen is the current one.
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
		// The width scales by ratio1 and WIDTH/1024, the height by ratio2 only. E.g. width 200 on
		// a 1280 screen gives 200 × 1.29 × 1.25 = 322 px, and height 300 gives 543 px.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (width * ratio1 * ePOSApplication.WIDTH / 1024f),
				(int) (height * ratio2));
		vOrderList.setLayoutParams(lp);
		vOrderList.setX((int) (tlCol * ratio1 * ePOSApplication.WIDTH / 1024f));
		// Row 50 maps to y = 20. Row 150 maps to 100 × 1.81 + 20 = 201.
		vOrderList.setY((tlRow - 50) * ratio2 + 20);
		vOrderList.setVisibility(View.VISIBLE);
		vTotal.setX(vOrderList.getX());
		// The total sits right under the list. The split list shares its x only and keeps its own
		// y.
		vTotal.setY(vOrderList.getY() + lp.height);
		vSplitList.setX(vOrderList.getX());
	}

	public void setSelfCheckWindow(int tlCol, int tlRow, int width, int height) {
		setCheckWindow(tlCol, tlRow, width, height);
	}

	/**
	 * The idle lock: after the signed-in employee's job code's POSModeLogoutTime (seconds; 0: never)
	 * without a touch on the order screen, the login code is asked for (checkSecurity).
	 */
	final Handler idle = new Handler(Looper.getMainLooper());
	/**
	 * The coroutine runs in GlobalScope, not tied to this activity. The Handler only fires it on
	 * the main thread.
	 */
	final Runnable idleLock = () -> BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE,
			CoroutineStart.DEFAULT, (scope, done) -> SecurityTaskKt.checkSecurity(logoutTime(), done));

	static long logoutTime() {
		Employee e = ePOSApplication.employee;
		// Seconds become milliseconds, e.g. 120 gives 120000. 1000L keeps the product in long. No
		// employee or job code means 0: no lock.
		return e == null || e.jobCode == null ? 0 : e.jobCode.POSModeLogoutTime * 1000L;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Each touch restarts the timer, so at most one lock is ever pending.
		idle.removeCallbacks(idleLock);
		// The time is read at every touch, so after another employee signs in, their own logout
		// time applies from the next touch.
		if (logoutTime() > 0)
			idle.postDelayed(idleLock, logoutTime());
	}

	/** back from another screen (search, recall, payment): the idle lock's timer, the order as it is now */
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen is no touch, so the timer is started here.
		onUserInteraction();
		updateOrder();
	}

	@Override
	protected void onPause() {
		// A pending lock is dropped while the screen is not in front.
		idle.removeCallbacks(idleLock);
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the services (card terminals) post OrderUIUpdateEvent when they changed the order
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	/** a save of the order on screen has ended (SaveOrderTask): the order as it is now */
	@Override
	public void hideProgressNew() {
		super.hideProgressNew();
		updateOrder();
	}

	@Override
	protected void onStop() {
		// Unregistered in onStop, matching the registration in onStart. Events posted while the
		// screen is stopped are missed, and onResume redraws the order.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * MAIN delivers on the UI thread, since the services post from their own threads.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrderUIUpdate(OrderUIUpdateEvent event) {
		updateOrder();
	}

	@Override
	public void updateOrder() {
		Order o = ePOSApplication.getCurrentOrder();
		((OrderListAdapter) ola).updateList(o);
		ola.notifyDataSetChanged();
		// Both amounts use the currency's format.
		vTotal.setText("Total " + ePOSApplication.currency.getDF().format(o.getTotal()) + "  Tax "
				+ ePOSApplication.currency.getDF().format(o.getTaxTotal()));
	}

	/** the order's split checks (those with its splitID) */
	public void updateSplits(Order o) {
		((OrderSplitListAdapter) splitA).updateList(o.splitID == null ? new ArrayList<Long>() : OrderManager.getInstance().hasSplits(o.splitID));
	}

	public boolean checkIsEmpty() {
		Order o = ePOSApplication.getCurrentOrder();
		// A null item list and an empty one both count as empty.
		return o.orderitems == null || o.orderitems.size() == 0;
	}

	// The order-screen actions below belong to the order screen's part (tables, tabs, tickets).
	public void updateTableStatus() {
		// Without table buttons on screen, no status request is sent.
		if (tblBtns.size() > 0)
			new CheckTableStatusTask(this).execute();
	}

	/** the open orders (tables and tabs), to add the current check to one */
	public void addToOpenTab() {
		new RecallOpenOrderTask(ePOSApplication.BARTAB_TYPE, RecallCheckFunction.ADD_TO_BAR_TAB).execute();
	}

	public void startBarTab() {
		OpenNewBarTabFunction.showInputBarTabTextDialog();
	}

	/** reprints the last order's tickets: the numbers typed (space or comma separated), all when none */
	public void showPrintTokenDialog() {
		final Order last = ePOSApplication.lastOrder;
		new MaterialDialog.Builder(this).title("Reprint Ticket").content("Ticket No. (blank for all)")
				.input("", "", true, (dialog, input) -> {
					// The numbers are replaced on each reprint. A blank entry leaves the list
					// empty, which prints all tickets.
					last.cnts = new ArrayList<String>();
					// E.g. "1, 3 4" gives "1", "3" and "4". A leading separator yields an empty
					// first piece, which the length check drops.
					for (String n : input.toString().split("[ ,]+"))
						if (n.length() > 0)
							last.cnts.add(n);
					// The mark is set before the job is queued, so the tickets print as a reprint.
					last.isReprint = true;
					HardwareManager.getHM(this).addJob(ToTicket.getToPrint(last));
				}).positiveText("OK").negativeText("Cancel").show();
	}

	/** A scanned barcode rings up its item, as its PLU button would. */
	@Override
	public void scanned(String s) {
		// The code is looked up as an item. The item is then added through the "T3" function, as
		// its PLU button would add it.
		PLU plu = DataSource.getItem(s);
		if (plu == null) {
			UIManager.alert("Item " + s + " Not Found!");
			return;
		}
		((PLUTypeFunction) FunctionManager.getInstance().getFunction("T3")).addPLU(plu.id);
	}

	/** A code read by a terminal's scanner (PAX, NewCastles): handled as any scanned code. */
	public void scanned(String s, boolean fromTerminal) {
		// fromTerminal has no effect here; the code takes the same path as any scan.
		scanned(s);
	}
}

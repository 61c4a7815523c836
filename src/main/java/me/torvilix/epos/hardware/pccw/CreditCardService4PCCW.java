/*
 * Drives a networked card terminal through the cdlib Trans client for the order screen. Request
 * methods (confirmPostSale, postVoid, postXZ) reset shared state, clear the queues, put one text
 * request on inQueues and show a modal dialog. A worker thread started by init connects, switches
 * the terminal to customer payment mode, then takes requests one at a time and sends sales,
 * refunds, voids or a receipt reprint. Results dismiss the dialog on the main thread, then either
 * fill in the order's last tender (finishSale) or clear it (finishFailed), and post
 * OrderUIUpdateEvent. init must run before any request, because the worker creates trans; order,
 * ordtotal, dialog and lastSale are shared by the UI thread and the worker.
 */
package me.torvilix.epos.hardware.pccw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;
import com.telredex.cdlib.Manager;
import com.telredex.cdlib.protocol.ReqBean;
import com.telredex.cdlib.protocol.RespBean;
import com.telredex.cdlib.protocol.Trans;

import java.text.DecimalFormat;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class CreditCardService4PCCW implements ICreditCardService {
	private static final String TAG = "TESTCARD";


	private Context mContext;
	public boolean verifyFailed = true;

	public CreditCardService4PCCW(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20;

	public void addTotal(double total) {
	}

	/**
	 * Runs on the worker thread for a queued "VOID;uuid;brn" entry: srn is the sale's uuid and sid
	 * its brn. Both identify the original sale to the terminal, which gets up to 40 seconds to
	 * answer.
	 */
	public void _postVoid(String srn, String sid) {
		try {
			Log.e("PCCW", "void tender " + srn);


			ePOSApplication.getCurrentOrder();

			ReqBean reqBean = new ReqBean();
			reqBean.setUuid(UUID.randomUUID().toString());
			reqBean.setAction("VOID");

			ReqBean.ReqData reqData = new ReqBean.ReqData();
			reqData.setOrgUuid(srn);
			reqData.setOrgBrn(sid);
			reqBean.setData(reqData);

			Log.e("PCCW", JSON.toJSONString(reqBean));


			RespBean respBean = trans.doTrans(reqBean, 40 * 1000);
			Log.e("PCCW", "respBean response " + new Gson().toJson(respBean));

			// The dialog is closed before the outcome is shown, so the result message or the
			// terminal's error text appears after the processing dialog has gone.
			dismissDialog();

			if (respBean.getData().getTransState().equalsIgnoreCase("success")) {
				UIManager.showMessageOnUI("VOID OK", false,false);
				// Only a "success" state removes the tender from the order, matching it by the
				// sale's uuid.
				OrderManager.getInstance().removeTender(srn);
			} else {
				UIManager.alertUI(respBean.getData().getErrorDesc(),5000);
			}

		} catch (Exception e) {

			// A failure here is only logged. The tender stays on the order, and the finally block
			// still refreshes the screen.
			Log.e("PCCW", "error " + e.getMessage());
		} finally {
			// Runs on success, on a terminal error and on an exception alike, so the order screen
			// always redraws after a void attempt.
			EventBus.getDefault().post(new OrderUIUpdateEvent());
		}

	}

	@Override
	public void postVoid(OrderTender tender) {
		// Same reset and queue clearing as confirmPostSale, so a stale amount or void left from an
		// earlier request is not sent along with this one.
		lastMsg = "";
		lastMsgWithSeconds = "";

		// setup sales view
		salesMode.set(true);
		employee = ePOSApplication.employee;
		isBGMode.set(false);
		verifySignature.set(false);
		needCheckState.set(true);
		inQueues.clear();

		outQueues.clear();
		txQueues.clear();

		// The tender serial has the form "uuid;brn" as finishSale writes it for card and other
		// non-Octopus payments. An Octopus serial is its receipt text: the sale's uuid and brn are
		// read from its saved answer.
		String[] split = tender.sn.split(";");
		if (split.length < 2) {
			JSONObject sale = JSON.parseObject(tender.response);
			split = new String[]{sale.getString("uuid"), sale.getJSONObject("data").getString("brn")};
		}

		// The worker splits this text on ';'. For example, serial "abc;123" queues "VOID;abc;123",
		// which becomes _postVoid("abc", "123").
		inQueues.add("VOID;" + split[0] + ";" + split[1]);
		
		setupSalesDialog(ePOSApplication.currentActivity);

	}


	public static CreditCardService4PCCW instance;
	/**
	 * Two decimals, no grouping, and a leading minus for negatives: 25 gives "25.00", 1234.5 gives
	 * "1234.50" and -3 gives "-3.00".
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");

	/**
	 * Fixed capacity of 1000; add throws IllegalStateException once a queue is full. Each request
	 * method clears the queue before adding, so it holds at most one entry per request.
	 */
	public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
	public BlockingQueue<String> outQueues = new ArrayBlockingQueue<String>(1000);
	public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
	public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(1000);
	public AtomicBoolean needCheckState = new AtomicBoolean(false);
	public AtomicBoolean deviceReady = new AtomicBoolean(false);
	public AtomicBoolean isBGMode = new AtomicBoolean(false);
	public AtomicBoolean stateMode = new AtomicBoolean(false);
	public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
	public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
	public AtomicBoolean salesMode = new AtomicBoolean(false);

	public boolean cancelNow = false;
	public boolean firstStageCancel = false;


	public Thread commportThread = null;

	public Thread resultThread = null;
	public Thread txThread = null;
	public boolean needSign = false;

	public double exchangeRate = 0L;
	private String port;
	private boolean is350;
	private ExecutorService executorService;
	private int COLOR_PROCESSING = Color.rgb(211, 107, 32);
	private int COLOR_RECALLABLE = Color.RED;

	public String mode = "350";

	public String authCode = "";
	public String slipNumber = "";
	public String cardCompany = "";
	public String ttid = "";
	public String ticket_authcode = "";
	public String ticket_table_23 = "";

	public String ticket_total = "";
	public boolean ticket_void = false;

	public String cashback = "";
	public String cardtotal = "";

	public String txn = "";
	/**
	 * The order whose tender the current sale fills. confirmPostSale sets it; finishSale,
	 * finishFailed and the handle methods read it.
	 */
	public Order order = null;

	public boolean useElavon = false;
	public String ELAVON_IP = "";

	/**
	 * Amount sent to the terminal, in its currency. confirmPostSale computes it from the last
	 * tender and the exchange rate; postTX, the sales dialog and the lastTotal texts read it.
	 */
	public double ordtotal = 0;
	/**
	 * One dialog is shared by sales, voids and reports. Each setup method replaces the previous
	 * dialog, and dismissDialog closes whichever one is current.
	 */
	MaterialDialog dialog = null;


	public AtomicBoolean verifySignature = new AtomicBoolean(false);
	public String failMsg = "";

	private Employee employee;

	public String returnStatus = "";

	public AtomicBoolean isCardWorking = new AtomicBoolean(false);
	MDButton cancelButton, okButton, parkButton;
	private Media media;

	@Override
	public Media getMedia() {
		return this.media;
	}

	/**
	 * Creates the instance lazily on first call, using the application context.
	 */
	public static CreditCardService4PCCW getInstance() {
		if (instance == null) {
			instance = new CreditCardService4PCCW(ePOSApplication.context);
		}
		return instance;
	}

	/**
	 * Builds a JSON text by concatenation, with title as en_msg, message as checksum and a fixed
	 * version. For example, ("Hi", "42") gives {"en_msg":"Hi","checksum":"42","version":"v3.0.0"}.
	 * The values are inserted as they are, without escaping.
	 */
	public String getMessage(String title, String message) {
		message = "{\"en_msg\":\"" + title + "\",\"checksum\":\"" + message + "\",\"version\":\"v3.0.0\"}";
		LogUtils.e("PCCW", "to send " + message);
		return message;
	}

	private String getLast8byte(String orderID) {
		// Returns the last eight characters. A string shorter than eight throws
		// StringIndexOutOfBoundsException.
		return orderID.substring(orderID.length() - 8);
	}

	/**
	 * Stops and drops any open connection, then rebuilds device and trans from the current
	 * settings. Unlike the worker in init, it does not call startConnection.
	 */
	public void setNewConnection() {
		if (trans != null) {
			trans.stopConnection();
			trans = null;
		}
		SmartPOSIPAddress = SettingUtils.getInstance().getSetting("CREDITCARDIP", "192.168.3.231");

		PIN = SettingUtils.getInstance().getSetting("CREDITCARDPIN", "12345678");

		SmartPOSName = SettingUtils.getInstance().getSetting("PCCWNAME", "a8");

		device = new Manager.Device(SmartPOSIPAddress, SmartPOSPort, SmartPOSName);
		trans = new Trans(device, PIN);

	}

	String SmartPOSIPAddress = "192.168.3.231";
	/**
	 * The port is fixed here and is not read from settings, unlike the address, PIN and name.
	 */
	int SmartPOSPort = 1129;
	String SmartPOSName = "a920";
	String PIN = "00000000";
	Manager.Device device = null;

	Trans trans = null;

	@Override
	public void setMedia(Media media) {

		this.media = media;
	}

	@Override
	public void init(Media media) {
		// Settings are read into the fields before the worker starts, because the worker builds
		// device and trans from these fields.
		this.SmartPOSIPAddress = SettingUtils.getInstance().getSetting("CREDITCARDIP", "192.168.3.231");

		this.PIN = SettingUtils.getInstance().getSetting("CREDITCARDPIN", "12345678");

		this.SmartPOSName = SettingUtils.getInstance().getSetting("PCCWNAME", "a8");

		// A null media keeps the media already set.
		if (media != null) {
			this.media = media;
		}
		// Stays false until the worker below has connected and sent changeMode.
		deviceReady.set(false);
		try {
			// The interrupt makes an old worker blocked in inQueues.take() leave its loop through
			// InterruptedException. An exception from the reflective destroy call is only printed;
			// the interrupt has already been sent, and the field is overwritten just below in any
			// case.
			if (commportThread != null) {
				commportThread.interrupt();
				Thread.class.getMethod("destroy").invoke(commportThread);
				commportThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		commportThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// connect
				device = new Manager.Device(SmartPOSIPAddress, SmartPOSPort, SmartPOSName);
				trans = new Trans(device, PIN);

				// The connection result text is shown to the user as a 10-second alert. The loop
				// below starts even when the result is an error text.
				String testConnection = trans.startConnection();
				Log.e("PCCW", "connected?" + testConnection);
				Log.e("PCCW", "changemode");


				UIManager.alertUI(testConnection, 10000);

				// Sent before deviceReady turns true, so the terminal is in customer payment mode
				// before any queued request is taken.
				changeMode();

				deviceReady.set(true);
				Log.e("PCCW", "ready " + deviceReady.get());


				// "VOID;uuid;brn" entries are voids, "LASTTICKET" the reprint, amounts post the current tender
				while (true) {
					try {
						String take = inQueues.take();
						Log.e("PCCW", "I got sth "+take);

						if(take.startsWith("VOID")){
							String[] split = take.split(";");
							_postVoid(split[1],split[2]);
						}
						else if(take.equalsIgnoreCase("LASTTICKET")){
							// the terminal prints the receipt of the last sale again
							dismissDialog();
							// When no sale has finished since startup, lastSale is null; the
							// NullPointerException is caught below and only logged.
							printPCCW(lastSale);
						}
						else {
							// The amount queued by confirmPostSale starts a sale. The queued text
							// is not read; postTX sends ordtotal, the last tender's total that
							// confirmPostSale converted at the exchange rate.
							postTX();
						}

					} catch (InterruptedException e) {
						// a later init has replaced this worker
						return;
					} catch (Exception e) {
						// Any other failure is logged and the loop keeps running, so one failed
						// request does not stop the worker.
						LogUtils.e(TAG, "went wrong " + e.getMessage());
					}
				}

			}
		});
		commportThread.start();
	}

	/**
	 * Asks the terminal for CUSTOMER_PAYMENT mode and waits up to 2 seconds. The raw response is
	 * logged and also shown as a 10-second alert.
	 */
	public void changeMode() {
		ReqBean reqBean = new ReqBean();
		reqBean.setUuid(UUID.randomUUID().toString());
		reqBean.setAction("CHANGE_MODE");

		ReqBean.ReqData reqData = new ReqBean.ReqData();
		reqData.setMode("CUSTOMER_PAYMENT");

		reqBean.setData(reqData);

		reqData.getMode();
		reqBean.getData();
		Log.e("PCCW", new Gson().toJson(reqBean));

		RespBean respBean = trans.doTrans(reqBean, 2 * 1000);
		Log.e("PCCW", new Gson().toJson(respBean));

		UIManager.alertUI(new Gson().toJson(respBean), 10000);

	}

	public String lastMsg = "";
	public String lastMsgWithSeconds = "";
	public String lastTotal = "";

	public int stage = 0;
	public int TIMEOUT_COUNT = 60;

	/**
	 * Reopens the order after a failed payment: it alerts for 10 seconds, marks the order not
	 * closed, drops its last tender and redraws. If the current activity is not a
	 * ScreenShowActivity, the cast fails, and the exception is caught and printed.
	 */
	private void updateOrderScreen(String msg) {
		try {
			VibrateUtil.vibrate(400);

			Alerter.create((Activity) ePOSApplication.currentActivity).setTitle(msg).setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).setDuration(10000).show();

			order.isClosed = false;
			order.clearLastTender();

			((ScreenShowActivity) ePOSApplication.currentActivity).updateOrder();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only acts when there is an order and the service is not in background mode. It drops the
	 * last tender and turns the order into a bar tab named "CHK:" plus the id from getIDForCard.
	 */
	public void markFailed() {
		try {
			if (order != null && !isBGMode.get()) {
				this.order.clearLastTender();
				this.order.tabName = "CHK:" + getIDForCard();
				this.order.orderType = Long.valueOf(Order.BAR_TAB_TYPE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void updateBtns(String btn, String status) {
	}

	@Override
	public void forceCheck() {
	}

	@Override
	public void postXZ(String command, final Activity context) {


		// "TO" only clears the global proceed flag. It returns before the busy check, so it works
		// even while the terminal is busy.
		if (command.equalsIgnoreCase("TO")) {
			globalCardProcceed.set(false);
			return;
		}

		// checkCardNotWorking returns false when the terminal is busy, and has already alerted the
		// user.
		if (checkCardNotWorking() == false)
			return;
		// The reprint is the only report that the terminal takes.
		if (!command.equalsIgnoreCase("LASTTICKET")) {
			UIManager.alert("Functions Not Supported!");
			return;
		}



		this.salesMode.set(false);
		this.employee = ePOSApplication.employee;
		isBGMode.set(false);

		this.outQueues.clear();
		this.txQueues.clear();
		// Queued as is; the worker matches it with equalsIgnoreCase("LASTTICKET").
		this.inQueues.add(command);
		this.salesMode.set(false);
		this.stateMode.set(false);
		setupXZDialog(command, context);
	}

	@Override
	public void postState() {

	}

	@Override
	public void postSale(final double rate, final Activity context) {

		confirmPostSale(rate, context);
		
	}

	public void choosePost(final double rate, final Activity context) {

		// The dialog's callback matches these three items by position: 0 is verify, 1 is post new
		// and 2 is cancel.
		Spanned [] items = new Spanned[]{
				Html.fromHtml("<big><big><big><big><b>Verify if payment go through</b><big></big></big></big>"),
				Html.fromHtml("<big><big><big><big><b>Post New Payment</b></big><big></big></big>"),
				Html.fromHtml("<big><big><big><big><b>Cancel</b><big></big></big></big>"),
		};

		new MaterialDialog.Builder(context).items(items ).itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
				dialog.dismiss();
				if (position == 0)
				{
					order.clearLastTender();
					postXZ("CHECKTICKET",context);
				}
				else if (position == 1) {
					confirmPostSale(rate, context);
				} else{
					order.clearLastTender();
				}

			}
		})
				.build().show();


	}

	/**
	 * Converts the order's last tender total into ordtotal and queues it for the worker, which
	 * then runs postTX. Any exception, for example from a null media or a null current order, is
	 * swallowed, and the method returns without queuing a request or showing a dialog.
	 */
	public void confirmPostSale(final double rate, final Activity context) {
		try {
			lastMsg = "";
			lastMsgWithSeconds = "";

			// setup sales view
			salesMode.set(true);
			employee = ePOSApplication.employee;
			isBGMode.set(false);


			order = ePOSApplication.getCurrentOrder();

			order.remark = media.Name;
			
			exchangeRate = rate;
			ordtotal = order.getLastTenderTotal();

			Log.e(TAG, "getting " + ordtotal);

			// A rate at or near zero means no conversion. For example, a total of 100 at rate 0.5
			// becomes BeeScale.getValue(50.0).
			if (rate > 0.00000000001) {
				ordtotal = BeeScale.getValue(ordtotal * rate);
			}

			// The zero check runs after conversion, so a total that converts to 0 is refused too.
			// The tender is removed and the screen refreshed, and nothing is queued.
			if (ordtotal == 0) {
				order.clearLastTender();
				VibrateUtil.vibrate(400);
				Alerter.create((Activity) ePOSApplication.currentActivity).setTitle("Zero Payment Not Allowed!")
						.setBackgroundColorRes(R.color.material_red_600).setIcon(R.drawable.ic_error_white_24dp).show();
				EventBus.getDefault().post(new OrderUIUpdateEvent());
				return;
			}

			this.verifySignature.set(false);
			this.needCheckState.set(true);

			this.inQueues.clear();
			this.outQueues.clear();
			this.txQueues.clear();

			// The worker does not read this text's value; postTX reads the ordtotal field instead.
			// The entry only has to be something other than a VOID or LASTTICKET entry.
			inQueues.add(ordtotal + "");

			// The dialog is built after queuing. When this runs on the main thread, a
			// dismissDialog that the worker posts runs only after this call returns, so it finds
			// the new dialog.
			setupSalesDialog(ePOSApplication.currentActivity);

		} catch (Exception e) {
			// do nothing
		}
	}

	public boolean checkCardNotWorking() {
		if (isCardWorking.get() == true) {
			VibrateUtil.vibrate(400);
			Alerter.create((Activity) ePOSApplication.currentActivity).setTitle("Card Terminal Is Busy Now!")
					.setBackgroundColorRes(R.color.material_red_600).setIcon(R.drawable.ic_error_white_24dp).show();
			return false;
		}
		return true;
	}

	private boolean isOrderScreen() {
		return ePOSApplication.currentActivity instanceof ScreenShowActivity;
	}

	/**
	 * Posted to the main looper so the worker thread can close the dialog. The update event is
	 * posted after the dismissal.
	 */
	public void dismissDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
				EventBus.getDefault().post(new OrderUIUpdateEvent());
			}
		});

	}

	/**
	 * Fetches each action button of the dialog being discarded and then drops the field, so this
	 * service stops holding those views.
	 */
	private void releaseLeak() {
		try {
			if (dialog != null) {
				this.cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
				this.cancelButton = null;
				this.okButton = dialog.getActionButton(DialogAction.POSITIVE);
				this.okButton = null;
				this.parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
				this.parkButton = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends BACK_TO_HOME with a 2-second timeout. The response is only logged.
	 */
	public void cancelpay() {

		ReqBean reqBean = new ReqBean();
		reqBean.setUuid(UUID.randomUUID().toString());
		reqBean.setAction("BACK_TO_HOME");

		RespBean respBean = trans.doTrans(reqBean, 2 * 1000);

		Log.e("PCCW", JSON.toJSONString(respBean));


	}

	/**
	 * Sends GET_PAYMENT_ABILITY with a 2-second timeout. The response is only logged.
	 */
	public void getPay() {
		ReqBean reqBean = new ReqBean();
		reqBean.setUuid(UUID.randomUUID().toString());
		reqBean.setAction("GET_PAYMENT_ABILITY");

		RespBean respBean = trans.doTrans(reqBean, 2 * 1000);

		Log.e("PCCW", JSON.toJSONString(respBean));

	}

	/**
	 * Sends a REFUND of a fixed "0.01" HKD. The payment method comes from media.ChangeDesc, and
	 * any value starting with "credit_" is sent as "credit_card". On success, finishSale runs on
	 * the calling thread; otherwise finishFailed runs.
	 */
	public void postRefund(String txID, String description) {

		try {

			ReqBean reqBean = new ReqBean();
			reqBean.setUuid(UUID.randomUUID().toString());
			reqBean.setAction("REFUND");

			ReqBean.ReqData reqData = new ReqBean.ReqData();
			reqData.setAmount("0.01");

			Log.e("PCCW", order.getLastTender().name);

			String method = media.ChangeDesc;
			Log.e("PCCW", "method is " + method);

			if (method.startsWith("credit_")) {
				method = "credit_card";
			}
			Log.e("PCCW", "method is " + method);

			reqData.setPaymentMethod(method);
			reqData.setCurrency("HKD");
			reqBean.setData(reqData);

			Log.e("PCCW", "reqBean" + JSON.toJSONString(reqBean));

			RespBean respBean = trans.doTrans(reqBean, 40 * 1000);
			Log.e("PCCW", "respBean response " + new Gson().toJson(respBean));

			if (respBean.getData().getTransState().equalsIgnoreCase("success")) {
				finishSale(respBean);
			} else {
				finishFailed(respBean.getData().getErrorDesc());
			}

		} catch (Exception e) {

			// Only logged here, so a failure leaves the tender and dialog as they were.
			Log.e("PCCW", "error " + e.getMessage());
		}

	}

	public void postTX() {

		try {

			// Reads the application's current order, while finishFailed and finishSale use the
			// order field that confirmPostSale set.
			Order order = ePOSApplication.getCurrentOrder();
			OrderTender lastTender = order.getLastTender();

			ReqBean reqBean = new ReqBean();
			reqBean.setUuid(UUID.randomUUID().toString());
			reqBean.setAction("SALE");

			// A negative tender total is sent as a REFUND of the absolute converted amount; for
			// example -25 at rate 1 is sent as "25.00".
			if(lastTender.total<0){
				reqBean.setAction("REFUND");
			}
			ReqBean.ReqData reqData = new ReqBean.ReqData();
			// Math.abs is applied because the action, not the sign, tells the terminal whether
			// money goes in or out.
			reqData.setAmount(DF.format(Math.abs(ordtotal)));

			Log.e("PCCW", order.getLastTender().name + " " + media.recordID + " " + media.ChangeDesc);

			// The method name comes from CreditcardManager's current media. For example,
			// "credit_visa" is sent as "credit_card", and "octopus" is sent unchanged.
			String method = CreditcardManager.getCM().getCurrentMedia().ChangeDesc;
			Log.e("PCCW", "method is " + method);

			if (method.startsWith("credit_")) {
				method = "credit_card";
			}
			Log.e("PCCW", "method is " + method);

			reqData.setPaymentMethod(method);
			reqData.setCurrency("HKD");

			if(lastTender.total<0) {
				reqData.setOrgUuid(reqBean.getUuid());
			}
			reqBean.setData(reqData);

			Log.e("PCCW", "reqBean" + JSON.toJSONString(reqBean));

			RespBean respBean = trans.doTrans(reqBean, 40 * 1000);
			Log.e("PCCW", "respBean response " + new Gson().toJson(respBean));

			// Success is the only state that keeps the tender. Any other state, or an exception,
			// removes it through finishFailed.
			// finishSale saves the order, which runs its task from the main thread.
			if (respBean.getData().getTransState().equalsIgnoreCase("success")) {
				new Handler(Looper.getMainLooper()).post(() -> finishSale(respBean));
			} else {
				finishFailed(respBean.getData().getErrorDesc());
			}

		} catch (Exception e) {

			Log.e("PCCW", "error " + e.getMessage());
			finishFailed(e.getMessage());
		}



	}

	/**
	 * Runs on the worker thread. It removes the order's last tender, closes the dialog through the
	 * main looper and shows the description as a 5-second alert.
	 */
	private void finishFailed(String desc) {
		order.clearLastTender();
		dismissDialog();
		UIManager.alertUI(desc,5000);

	}

	/**
	 * Shows a modal "Processing" dialog with the total. All three buttons are hidden, and
	 * cancelable is false, so only dismissDialog or a later setup call closes it.
	 */
	public void setupSalesDialog(Context context) {
		if (dialog != null) {
			releaseLeak();
			if (dialog != null)
				dialog.dismiss();
			dialog = null;
		}

		String message = "\n    " + StringUtil.centerAdjust("Processing ....\n", 30) + "\n"
				+ StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30);
		dialog = new MaterialDialog.Builder(context).title("").content(message).theme(Theme.LIGHT).autoDismiss(false).positiveText("")
				.neutralText("Park")
				.negativeText("CANCEL").cancelable(false).build();

		okButton = dialog.getActionButton(DialogAction.POSITIVE);
		okButton.setVisibility(View.INVISIBLE);

		okButton.setTextSize(25);

		parkButton = dialog.getActionButton(DialogAction.NEUTRAL);
		parkButton.setVisibility(View.INVISIBLE);
		parkButton.setTextSize(25);

		cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
		cancelButton.setVisibility(View.INVISIBLE);

		cancelButton.setTextSize(25);

		dialog.getTitleView().setGravity(Gravity.RIGHT);
		dialog.getTitleView().setTextSize(25);

		dialog.getContentView().setGravity(Gravity.CENTER);
		dialog.getContentView().setTypeface(null, Typeface.BOLD);

		dialog.getContentView().setTextSize(40);
		dialog.show();
	}

	public void setupXZDialog(String command, Context context) {

		// An existing dialog is dismissed only while it is showing. A hidden one is replaced
		// without a dismiss call.
		if (dialog != null && dialog.isShowing() && dialog != null) {
			releaseLeak();
			dialog.dismiss();
			dialog = null;
		}

		String msg = command;
		// The useElavon check comes first and overrides every command. A command without a case of
		// its own, such as LASTTICKET, shows its own text.
		if (this.useElavon) {
			msg = "\nPerforming Do Settlement ...\n";
		} else if (command.equalsIgnoreCase("XBAL"))
			msg = "\nProcessing X Report...\n";
		else if (command.equalsIgnoreCase("ZBAL"))
			msg = "\nProcessing Z Report...\n";
		else if (command.equalsIgnoreCase("EOD"))
			msg = "\nProcessing EOD Report...\n";
		else if (command.equalsIgnoreCase("TICKET"))
			msg = "\nProcessing Reprint...\n";

		dialog = new MaterialDialog.Builder(context).title("").content(msg).theme(Theme.LIGHT).autoDismiss(false)
				.positiveText("                  ").neutralText("").negativeText("CLOSE").callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onNeutral(MaterialDialog dialog) {
						super.onNeutral(dialog);
					}

					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
					}

					// CLOSE clears globalCardProcceed and closes only the dialog. It sends nothing
					// to the terminal.
					@Override
					public void onNegative(MaterialDialog dialog) {
						try {
							Log.e(TAG, "putting cancel");
							globalCardProcceed.set(false);
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).cancelable(false).build();

		okButton = dialog.getActionButton(DialogAction.POSITIVE);
		// Hidden until handleXZDone shows it with the text OK.
		okButton.setVisibility(View.INVISIBLE);
		okButton.setTextSize(25);

		cancelButton = dialog.getActionButton(DialogAction.NEGATIVE);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setTextSize(25);

		dialog.getTitleView().setTextSize(30);
		dialog.getTitleView().setGravity(Gravity.RIGHT);

		dialog.getContentView().setGravity(Gravity.CENTER);
		dialog.getContentView().setTypeface(null, Typeface.BOLD);
		dialog.getContentView().setTextSize(40);

		dialog.show();
	}

	/**
	 * Asks the terminal to print the receipt of an earlier sale, identified by that sale's brn and
	 * uuid from its stored response. It waits up to 40 seconds, and the result is only logged.
	 */
	private void printPCCW(RespBean respBean) {
		ReqBean reqBean = new ReqBean();
		reqBean.setUuid(UUID.randomUUID().toString());
		reqBean.setAction("PRINT_RECEIPT");

		ReqBean.ReqData reqData = new ReqBean.ReqData();
		reqData.setOrgBrn(respBean.getData().getBrn());
		reqData.setOrgUuid(respBean.getUuid());
		reqBean.setData(reqData);

		Log.e("PCCW", "reqBean" + JSON.toJSONString(reqBean));

		RespBean respBean2 = trans.doTrans(reqBean, 40 * 1000);
		Log.e("PCCW", "respBean response " + new Gson().toJson(respBean2));

	}

	/** the answer of the last sale, whose receipt the reprint asks for */
	RespBean lastSale = null;

	/**
	 * postTX runs this on the main thread, because it dismisses the dialog and starts
	 * SaveOrderTask. Storing the response in lastSale lets a later LASTTICKET request reprint this
	 * receipt.
	 */
	public void finishSale(RespBean respBean) {

		dismissDialog();
		lastSale = respBean;

		OrderTender lastTender = order.getLastTender();

		String method = respBean.getData().getPaymentMethod();
		// An Octopus serial is a multi-line receipt text. Every other method stores "uuid;brn",
		// which postVoid splits to build its void request.
		if (method.equalsIgnoreCase("octopus")) {
			String id = respBean.getData().getOctopus().getCard_id();
			String value = respBean.getData().getOctopus().getRemaining_value();

			respBean.getData().getOctopus().getReceipt_id();

			String time = respBean.getData().getDateTime();

			authCode = "Card ID     :" + id + "\n";

			authCode = authCode + "Remain Value:" + value + "\n" + "Receipt ID  :" + respBean.getData().getOctopus().getReceipt_id() + "\n"
					+ "Time Stamp  :" + time + "\n";

			lastTender.sn = authCode;
		} else if (method.equalsIgnoreCase("credit_card")) {
			lastTender.sn = respBean.getUuid() + ";" + respBean.getData().getBrn();
			// For card payments, the tender takes the acquirer type as its name.
			lastTender.name = respBean.getData().getAcquirerType();
		} else {
			lastTender.sn = respBean.getUuid() + ";" + respBean.getData().getBrn();
		}

		lastTender.vendor = "PCCW";
		// The whole response is kept as JSON. postVoid reads "uuid" and "data.brn" back from it
		// when the serial has no ';'.
		lastTender.response = JSON.toJSONString(respBean);

		// Only a fully paid order is printed and saved. With a balance left, the order stays open
		// and the screen is refreshed for the next tender.
		if (order.isZeroBalance()) {
			HardwareManager.getHM(ePOSApplication.context).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));

			if (isBGMode.get()) {
				new SaveOrderTask(order, employee, true).execute();

			} else {
				new SaveOrderTask(order, employee, true).execute();
			}

			// Clears the background-mode result, so getLastTotal returns null and getLastMsg
			// returns "" after a completed sale.
			lastTotal = null;
			lastMsg = "";

		} else {
			EventBus.getDefault().post(new OrderUIUpdateEvent());

		}

	}

	/**
	 * Expects the dialog and buttons from setupXZDialog; if either is null, it throws
	 * NullPointerException. It swaps CLOSE for OK and shows the done text.
	 */
	public void handleXZDone() {
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setText("OK");
		String message = "\n" + StringUtil.centerAdjust("Do Settlement Done!", 30) + "\n\n";

		dialog.setContent(message);

	}

	public void handleCancel() {

		// On the order screen in the foreground, the result is shown in the dialog. Otherwise it
		// is recorded in lastMsg and lastTotal for getLastMsg and getLastTotal. For example, with
		// symbol "$" and ordtotal 12.5, lastTotal becomes "Total: $12.50".
		if (isOrderScreen() && !isBGMode.get()) {
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String message = "\n" + StringUtil.centerAdjust("Credit Card Payment Cancelled!", 30) + "\n\n";

			if (order != null)
				order.clearLastTender();
			dialog.setContent(message);
		} else {
			if (order != null)
				order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
		}
	}

	public void handleFailed() {

		// The dialog text adds returnStatus, and a "Reason" line only when failMsg is not empty.
		// The last tender is removed in both branches.
		if (isOrderScreen() && !isBGMode.get()) {
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String message = "\n" + StringUtil.centerAdjust("Credit Card Payment Failed!", 30) + "\n" + returnStatus
					+ (failMsg.length() > 0 ? ("\n Reason : " + failMsg + "\n") : "") + "\n";

			if (order != null)
				order.clearLastTender();
			dialog.setContent(message);
		} else {
			if (order != null)
				order.clearLastTender();
			lastMsg = "FAILED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
		}
	}

	public void handleNoComm(String type) {

		if (isOrderScreen() && !isBGMode.get()) {
			if (okButton != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if (cancelButton != null)
				cancelButton.setVisibility(View.INVISIBLE);
			// The type picks the text: NOCOMM, INVALID, CARDTIMEOUT or ENTERCASHTIMEOUT, ignoring
			// case. Any other type leaves only line breaks.
			String message = "\n" + (type.equalsIgnoreCase("NOCOMM")
					? ("Card Terminal Timeout\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n")
					: (type.equalsIgnoreCase("INVALID") ? ("Card Terminal Respond Invalid Signal\n ")
							: (type.equalsIgnoreCase("CARDTIMEOUT") ? ("Present Card Timeout\n ")
									: (type.equalsIgnoreCase("ENTERCASHTIMEOUT") ? ("CashBack Entry Timeout\n ") : "")))) + "\n";

			if (order != null)
				order.clearLastTender();

			if (dialog != null)
				dialog.setContent(message);

		} else {
			// Unlike the branch above, this one calls order without a null check, so it needs an
			// order to be set.
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
		}
	}

	public void handleNoIdle() {

		// The buttons and dialog are checked for null, but order is not, in both branches.
		if (isOrderScreen() && !isBGMode.get()) {
			if (okButton != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if (cancelButton != null)
				cancelButton.setVisibility(View.INVISIBLE);
			order.clearLastTender();

			if (dialog != null)
				dialog.setContent("\nCreditcard Terminal Not Idle\nPlease Retry Later\n");

		} else {
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);
		}
	}

	/**
	 * Uses the current order's id when it has one. Otherwise it uses the last issued ORDER id plus
	 * one; for example, a stored 41 gives 42. The result is right-adjusted to 12 characters with
	 * "0".
	 */
	public String getIDForCard() {
		Order curOrder = ePOSApplication.getCurrentOrder();
		Long orderID;
		if (curOrder != null && curOrder.id != null)
			orderID = curOrder.id;
		else {
			Long id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag());
			orderID = id + 1;
		}
		return StringUtil.rightAdjust("" + orderID, 12, "0");
	}

	private static final String HEXES = "0123456789ABCDEF";

	@Override
	public Order getCurrentOrder() {
		return this.order;
	}

	@Override
	public void disconnect() {


		
	}

	@Override
	public String getLastMsg() {
		return lastMsg;
	}

	@Override
	public String getLastTotal() {
		return this.lastTotal;
	}

	@Override
	public void postRefund(final OrderTender tender) {
	}



	@Override
	public void setBGMode(final boolean onOff) {
		this.isBGMode.set(onOff);
	}


}

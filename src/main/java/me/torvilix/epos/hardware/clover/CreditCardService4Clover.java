/*
 * Drives card sales, refunds and last-payment lookups on a USB-connected Clover terminal for the
 * current order, and reports the outcome through a progress dialog and alerts. init starts a
 * worker thread that blocks on inQueues, and executor jobs later reset the device screen.
 * confirmPostSale (reached through postSale or choosePost) and postXZ put a single request string
 * there. The worker reads the current order and calls sale, manualRefund or retrievePayment on the
 * static connector. The listener built in connect receives the device's answers, moves their
 * handling onto the main looper, and there either records the auth code and runs finishSale or
 * reopens the order with an error alert. init must run before any request, and connect must reach
 * onDeviceReady before postSale will send anything.
 */
package me.torvilix.epos.hardware.clover;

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
import com.clover.remote.Challenge;
import com.clover.remote.client.CloverConnector;
import com.clover.remote.client.CloverDeviceConfiguration;
import com.clover.remote.client.DefaultCloverConnectorListener;
import com.clover.remote.client.ICloverConnector;
import com.clover.remote.client.ICloverConnectorListener;
import com.clover.remote.client.MerchantInfo;
import com.clover.remote.client.USBCloverDeviceConfiguration;
import com.clover.remote.client.messages.CloverDeviceEvent;
import com.clover.remote.client.messages.ConfirmPaymentRequest;
import com.clover.remote.client.messages.ManualRefundRequest;
import com.clover.remote.client.messages.ManualRefundResponse;
import com.clover.remote.client.messages.PrintManualRefundDeclineReceiptMessage;
import com.clover.remote.client.messages.PrintManualRefundReceiptMessage;
import com.clover.remote.client.messages.PrintPaymentDeclineReceiptMessage;
import com.clover.remote.client.messages.PrintPaymentReceiptMessage;
import com.clover.remote.client.messages.RetrievePaymentRequest;
import com.clover.remote.client.messages.RetrievePaymentResponse;
import com.clover.remote.client.messages.SaleRequest;
import com.clover.remote.client.messages.SaleResponse;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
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

/**
 * One shared instance is normally reached through getInstance. The connector field is static, so
 * connect and disconnect act on a single device link whichever instance calls them.
 */
public class CreditCardService4Clover implements ICreditCardService {
	/**
	 * Assigned only by getInstance, on a call that finds it still null.
	 */
	public static CreditCardService4Clover instance;
	public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20;
	/**
	 * Gives at least one integer digit and exactly two decimals, with a leading minus for
	 * negatives. For example, 5 formats as 5.00 and -3.456 as -3.46.
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	private static final String TAG = "TESTCARD";
	/**
	 * Holds the worker's requests: either the literal LASTTICKET or an amount string. Its capacity
	 * is 1000, and add throws IllegalStateException when it is full.
	 */
	public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(1000);
	/**
	 * Emptied by confirmPostSale and postXZ before each request; in this class its only other use
	 * is the size logged after a successful sale.
	 */
	public BlockingQueue<String> outQueues = new ArrayBlockingQueue<String>(
			1000);
	public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(1000);
	public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(
			1000);
	/**
	 * Reset when a sale starts and set to CANCELED or FAILED by the handle methods when no
	 * order-screen dialog is in use; callers read it through getLastMsg.
	 */
	public String lastMsg = "";
	public String lastMsgWithSeconds = "";
	/**
	 * Set to a currency-prefixed total alongside lastMsg and cleared to null once a paid order is
	 * saved.
	 */
	public String lastTotal = "";
	public int stage = 0;
	public int TIMEOUT_COUNT = 60;
	public AtomicBoolean needCheckState = new AtomicBoolean(false);
	/**
	 * Set by onDeviceReady and cleared on disconnect or device loss. postSale sends a request only
	 * while it is true.
	 */
	public AtomicBoolean deviceReady = new AtomicBoolean(false);
	/**
	 * When true, finishSale leaves the dialog open and the handle methods record lastMsg and
	 * lastTotal instead of changing the dialog.
	 */
	public AtomicBoolean isBGMode = new AtomicBoolean(false);
	public AtomicBoolean stateMode = new AtomicBoolean(false);
	/**
	 * Cleared by the TO action of postXZ and by the CLOSE button of the report dialog.
	 */
	public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
	public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
	/**
	 * True only during a sale, so that a failure inside the worker thread is shown to the cashier.
	 * The reprint path sets it false.
	 */
	public AtomicBoolean salesMode = new AtomicBoolean(false);
	public boolean cancelNow = false;
	public boolean firstStageCancel = false;
	public Thread commportThread = null;
	public Thread resultThread = null;
	public Thread txThread = null;
	public boolean needSign = false;
	/**
	 * Applied to the tender amount only when above a tiny positive threshold, so 0 means no
	 * conversion.
	 */
	public double exchangeRate = 0;
	private Employee employee;
	private String port;
	private Media media;
	private boolean is350;
	private Context mContext;
	/**
	 * Static, so it is shared by every instance; it is null until connect builds it and again
	 * after disconnect.
	 */
	private static ICloverConnector cloverConnector;
	private ICloverConnectorListener listener = null;
	/**
	 * Application id given to the USB device configuration.
	 */
	private static final String APP_ID = "com.cloverconnector.java.simple.sample:2.0.0";

	// color
	private int COLOR_PROCESSING = Color.rgb(0xD3, 0x6B, 0x20);
	private int COLOR_RECALLABLE = Color.RED;

	public String mode = "350";

	/**
	 * Filled from the card transaction of a successful sale or refund, just before finishSale
	 * writes it into the tender's sn text.
	 */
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
	 * Order being charged; confirmPostSale sets it and the worker sets it again from the current
	 * order before sending.
	 */
	public Order order = null;
	public boolean useElavon = false;

	public String ELAVON_IP = "";
	public int ELAVON_GET_STATE_PORT = 5189;
	public int ELAVON_TX_PORT = 5188;
	public int ELAVON_SETTLEMENT_PORT = 5191;

	public CloverDeviceEvent deviceEvent;
	/**
	 * Amount shown in the dialog and in lastTotal, after any exchange-rate conversion.
	 */
	public double ordtotal = 0;

	/**
	 * Single progress dialog shared by the sale and report flows; device callbacks replace its
	 * content, and setContent ignores it while null.
	 */
	MaterialDialog dialog = null;
	public AtomicBoolean verifySignature = new AtomicBoolean(false);
	public String failMsg = "";
	public String returnStatus = "";
	public boolean verifyFailed = true;
	/**
	 * checkCardNotWorking refuses a new report while this is true.
	 */
	public AtomicBoolean isCardWorking = new AtomicBoolean(false);

	private final static String HEXES = "0123456789ABCDEF";

	private ExecutorService executorService;

	/*
	 * =============================== BELOW : STATIC METHOD
	 * ==============================
	 */

	public static CreditCardService4Clover getInstance() {
		// Lazily creates the instance with the application context on first use.
		if (instance == null)
			instance = new CreditCardService4Clover(ePOSApplication.context);
		return instance;
	}

	/*
	 * =============================== BELOW : NON-STATIC METHOD
	 * ==============================
	 */

	public CreditCardService4Clover(Context context) {
		mContext = context;
	}

	public void setMedia(Media m) {
		media = m;
	}

	/**
	 * Starts the worker thread and the single-thread executor used by showWelcomeScreenLater; that
	 * executor stays null until this runs. Each call starts another worker taking from the same
	 * queue.
	 */
	public void init(Media m) {
		LogUtils.e(TAG, "init inqueues " + m.Name);
		media = m;

		commportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// take blocks until a request arrives, so the thread idles between payments and
				// never ends.
				while (true) {
					try {
						String value = inQueues.take();
						LogUtils.e(TAG, "inqueue " + value);
						if ("LASTTICKET".equalsIgnoreCase(value)) {
							// The reprint asks the device for the payment of the current order's card id.
							cloverConnector.retrievePayment(new RetrievePaymentRequest(getIDForCard()));
						} else {
							// The amount queued by confirmPostSale: it is read again from the
							// current order at send time, not from the queued string.
							order = ePOSApplication.getCurrentOrder();
							cloverConnector.showWelcomeScreen();
							// A positive order total goes out as a sale; zero or a negative total
							// goes out as a manual refund for the negated amount. confirmPostSale
							// never queues a zero converted tender.
							if (order.getTotal(false) > 0) {
								cloverConnector.sale(buildSalesRequest(order));
							} else {
								cloverConnector.manualRefund(buildRefund(order));
							}
						}
						LogUtils.e(TAG, "finished send sale");
					} catch (Exception e) {
						LogUtils.e(TAG, "went wrong " + e.getMessage());
						if (salesMode.get()) new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								updateOrderScreen("Card Terminal Not Connected, Try Again Later!");
							}
						});
					}
				}
			}
		});
		commportThread.start();
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Resets the device screen, detaches the listener and disposes the connector, so the next
	 * connect starts from nothing.
	 */
	public void disconnect() {
		if (cloverConnector != null) {
			cloverConnector.showWelcomeScreen();
			deviceReady.set(false);
			cloverConnector.removeCloverConnectorListener(listener);
			cloverConnector.dispose();
			cloverConnector = null;
		}
	}
	
	public Media getMedia() {
		return media;
	}

	private void setContent(MaterialDialog d, String content) {
		if (d != null && content != null) {
			d.setContent(content);
		}
	}

	/**
	 * Always disconnects first, so the null check below holds and each call builds a fresh
	 * connector and listener.
	 */
	public void connect() {
		LogUtils.e(TAG, "trying connect");
		try {
			disconnect();
			if (cloverConnector == null) {
				LogUtils.e(TAG, "strat connect");
				final ICloverConnector connector = new CloverConnector(
						getUSBConfiguration());
				cloverConnector = connector;

				// Device callbacks that touch the dialog, buttons or order post that work to the
				// main looper, where the views live.
				listener = new DefaultCloverConnectorListener(cloverConnector) {

					@Override
					public void onDeviceDisconnected() {
						LogUtils.e(TAG, "device disconnected");
						cloverConnector.showWelcomeScreen();
						deviceReady.set(false);
					}

					@Override
					public void onDeviceConnected() {
						LogUtils.e(TAG, "device connected");
						cloverConnector.showWelcomeScreen();
					}

					// The only place deviceReady becomes true, and that flag is what lets postSale
					// send.
					@Override
					public void onDeviceReady(MerchantInfo merchantInfo) {

						LogUtils.e(TAG, "ready");
						deviceReady.set(true);
						cloverConnector.showWelcomeScreen();

					}

					@Override
					public void onPrintManualRefundReceipt(
							PrintManualRefundReceiptMessage printManualRefundReceiptMessage) {
						super.onPrintManualRefundReceipt(printManualRefundReceiptMessage);
						LogUtils.e(TAG, printManualRefundReceiptMessage.toString());
					}

					@Override
					public void onPrintManualRefundDeclineReceipt(
							PrintManualRefundDeclineReceiptMessage payload) {
						LogUtils.e(TAG, payload.toString());
					}

					@Override
					public void onPrintPaymentReceipt(
							PrintPaymentReceiptMessage printPaymentReceiptMessage) {
						super.onPrintPaymentReceipt(printPaymentReceiptMessage);
						LogUtils.e(TAG, printPaymentReceiptMessage.toString());
					}

					@Override
					public void onPrintPaymentDeclineReceipt(
							PrintPaymentDeclineReceiptMessage printPaymentDeclineReceiptMessage) {
						super.onPrintPaymentDeclineReceipt(printPaymentDeclineReceiptMessage);
						LogUtils.e(TAG, printPaymentDeclineReceiptMessage.toString());
					}

					// Keeps the latest event and shows its message in the dialog; a missing dialog
					// is ignored by setContent.
					@Override
					public void onDeviceActivityStart(CloverDeviceEvent event) {
						deviceEvent = event;
						LogUtils.e(TAG, "device event" + deviceEvent.getMessage() + " "
								+ deviceEvent.getEventState().toString());
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								try {
									String d_msg = "\n" + deviceEvent.getMessage()
											+ "\n";
									setContent(dialog, d_msg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}

					@Override
					public void onRetrievePaymentResponse(
							final RetrievePaymentResponse response) {
						// The reprint's answer: the payment found on the device, or its reason.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								handleXZDone();
								// The payment amount arrives in cents. For example, 1234 is shown
								// as Payment 12.34, followed by the auth code; a failed lookup
								// shows the device's reason instead.
								setContent(dialog, "\n" + (response.isSuccess() ? "Payment " + DF.format(response.getPayment().getAmount() / 100.0)
										+ "\nAC:" + response.getPayment().getCardTransaction().getAuthCode() : response.getReason()) + "\n");
							}
						});
					}

					// Challenges are only logged, since the sale request asks the device to accept
					// payment confirmations by itself.
					@Override
					public void onConfirmPaymentRequest(ConfirmPaymentRequest request) {
						Challenge[] challenges = request.getChallenges();
						for (int i = 0; i < challenges.length; i++) {
							LogUtils.e(TAG, "challenge is " + challenges[i].message);
						}
					}

					@Override
					public void onManualRefundResponse(
							final ManualRefundResponse response) {
						// On success the device screen is reset after a delay and the auth code is
						// recorded before finishSale runs on the UI thread. On failure the reason
						// goes to updateOrderScreen, which reopens the order.
						if (response.isSuccess()) {
							showWelcomeScreenLater();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									authCode = response.getCredit()
											.getCardTransaction().getAuthCode();
									finishSale();
								}
							});

						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									updateOrderScreen(response.getReason());
								}
							});

						}
					}

					@Override
					public void onSaleResponse(final SaleResponse response) {
						LogUtils.e(TAG, "respnse " + response.isSuccess() + " "
								+ response.getMessage());
						// Same handling as a refund: a success records the auth code and completes
						// the tender, and a failure reopens the order with the device's reason.
						if (response.isSuccess()) {
							try {
								showWelcomeScreenLater();
								new Handler(Looper.getMainLooper())
										.post(new Runnable() {
											@Override
											public void run() {
												authCode = response.getPayment()
														.getCardTransaction()
														.getAuthCode();
												finishSale();
											}
										});

								LogUtils.e(TAG, "close putted "
										+ outQueues.size());
							} catch (Exception e) {
								LogUtils.e(TAG, e.getMessage());
							}
						} else {
							LogUtils.e(TAG, " reason " + response.getReason());
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										@Override
										public void run() {
											updateOrderScreen(response
													.getReason());
										}
									});
						}
					}

				};
				cloverConnector.addCloverConnectorListener(listener);

				// Readiness is reported later through onDeviceReady, not by this call's return.
				cloverConnector.initializeConnection();
				LogUtils.e(TAG, "finish connect");
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage());
		}
	}

	/**
	 * Runs on the single-thread executor, so successive resets happen in order. The 2000 ms sleep
	 * blocks only that thread, not the callback or UI thread.
	 */
	private void showWelcomeScreenLater() {
		
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
					cloverConnector.showWelcomeScreen();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}

	/**
	 * Closes the dialog, vibrates, shows a ten-second red alert and reopens the order without its
	 * last tender. The cast throws ClassCastException when another activity is current, and that
	 * exception is caught and printed, so the order screen is not refreshed in that case.
	 */
	private void updateOrderScreen(String msg) {
		try {
			dismissDialog();
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
					.setTitle(msg)
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp)
					.setDuration(10 * 1000).show();
			order.isClosed = false;
			this.order.clearLastTender();
			((ScreenShowActivity) ePOSApplication.currentActivity).updateOrder();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The refund amount is the negated total in cents. For example, a total of -5.00 gives 500,
	 * subject to BeeScale.getValue before the cast. The order's card id is used as the external
	 * id.
	 */
	private ManualRefundRequest buildRefund(Order o) {
		ManualRefundRequest r = new ManualRefundRequest(
				(long) BeeScale.getValue(o.getTotal(false) * (-1) * 100),
				"" + getIDForCard());
		r.setDisableReceiptSelection(true);
		r.setDisablePrinting(false);
		return r;
	}

	private SaleRequest buildSalesRequest(Order o) {
		// The last tender's amount, converted when an exchange rate is set, is sent in cents. For
		// example, 12.34 gives 1234. The cast to long drops any fraction left after BeeScale.getValue.
		double amt = o.getLastTenderTotal();
		if (exchangeRate > 0.00000000001)
			amt = BeeScale.getValue(amt * exchangeRate);
		SaleRequest r = new SaleRequest((long) BeeScale.getValue(amt * 100),
				"" + getIDForCard());
		int cardtypes = 36623;
		r.setCardEntryMethods(cardtypes);
		// The device offers its receipt choice only when PRINT_CARD_RECIEPT is set.
		if(ePOSApplication.PRINT_CARD_RECIEPT) 
			r.setDisableReceiptSelection(false);
		else
			r.setDisableReceiptSelection(true);
		// Payment confirmations and signatures are accepted on the device, so the flow needs no
		// reply from the POS during the sale.
		r.setAutoAcceptPaymentConfirmations(true);
		r.setDisableDuplicateChecking(true);
		r.setAutoAcceptSignature(true);
		r.setDisableCashback(true);
		r.setDisablePrinting(false);
		return r;
	}

	public static CloverDeviceConfiguration getUSBConfiguration() {
		return new USBCloverDeviceConfiguration(ePOSApplication.context,
				APP_ID);
	}

	/**
	 * Outside background mode, drops the last tender and turns the order into a bar tab whose name
	 * is CHK: followed by the card id.
	 */
	public void markFailed() {
		try {
			if(order != null && !isBGMode.get()) {
				order.clearLastTender();
				order.tabName = "CHK:" + getIDForCard();
				order.orderType = new Long(Order.BAR_TAB_TYPE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addTotal(double amt) {

	}

	public void comm() {

	}

	public void forceCheck() {

	}

	public void postState() {

	}

	public void postRefund(OrderTender tender) {

	}

	public void postVoid(OrderTender tender) {

	}

	/**
	 * Only LASTTICKET reaches the device; the worker turns it into a payment lookup for the
	 * current order's card id.
	 */
	@Override
	public void postXZ(String action, Activity cardProcceedDialog) {
		// "TO" only clears the global processing flag. The reprint is queued to the terminal,
		// but only while it is not busy; the device takes no other report.
		if ("TO".equalsIgnoreCase(action)) {
			globalCardProcceed.set(false);
		} else if (!"LASTTICKET".equalsIgnoreCase(action)) {
			UIManager.alert("Functions Not Supported!");
		} else {
			// Stale queued entries are cleared, and salesMode is turned off so a worker failure
			// raises no order alert, before the request is queued and the dialog opened.
			if (checkCardNotWorking()) {
				this.salesMode.set(false);
				employee = ePOSApplication.employee;
				isBGMode.set(false);
				outQueues.clear();
				txQueues.clear();
				this.inQueues.add(action);
				this.salesMode.set(false);
				this.stateMode.set(false);
				setupXZDialog(action, cardProcceedDialog);
			}
		}
	}

	/**
	 * When the device is not ready, the pending tender is dropped and the cashier is alerted. A
	 * reconnect is then started so that a later press can succeed.
	 */
	@Override
	public void postSale(double exchangeRate, Activity cardProcceedDialog) {
		LogUtils.e(TAG, "ccc post saels");
		if(deviceReady.get()) {
			confirmPostSale(exchangeRate,cardProcceedDialog);
		}else {
			ePOSApplication.getCurrentOrder().clearLastTender();
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
					.setTitle("Card Terminal Not Connected, Try Again Later!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).show();
			connect();
		}
	}

	/**
	 * Shows three choices. The first clears the tender and looks up the last payment, the second
	 * posts a new sale, and the third only clears the tender.
	 */
	public void choosePost(final double _exchange, final Activity _context) {
		Spanned[] set = new Spanned[] {Html.fromHtml("<big><big><big><big><b>" + "Verify if payment go through" + "</b><big></big></big></big>"), Html.fromHtml("<big><big><big><big><b>" + "Post New Payment" + "</b></big><big></big></big>"), 
				Html.fromHtml("<big><big><big><big><b>" + "Cancel" + "</b><big></big></big></big>")};
		MaterialDialog tmpDialog = new MaterialDialog.Builder( _context )
				.items(set)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						dialog.dismiss();
						if(which == 0) {
							order.clearLastTender();
							postXZ("LASTTICKET", _context);
						} else if(which == 1) {
							confirmPostSale(_exchange,_context);
						} else {
							order.clearLastTender();//when cancel ,clear post the payment
						}
					}
				}).build();
		tmpDialog.show();
	}

	/**
	 * Prepares a sale. It records the employee, order, media name and rate, computes ordtotal,
	 * refuses a zero amount, then clears all queues and queues the amount so the worker sees only
	 * this request. Any exception ends the method without a message.
	 */
	public void confirmPostSale(final double exchangeRate, final Activity cardProcceedDialog) {
		try {
			lastMsg = "";
			lastMsgWithSeconds = "";
			this.salesMode.set(true);
			employee = ePOSApplication.employee;
			isBGMode.set(false);
			order = ePOSApplication.getCurrentOrder();
			order.remark = media.Name;
			this.exchangeRate = exchangeRate;
			ordtotal = order.getLastTenderTotal();
			Log.e(TAG, "getting " + ordtotal);
			// For example, a tender of 10.00 at rate 1.5 gives 15.00, subject to
			// BeeScale.getValue.
			if (exchangeRate > 0.00000000001)
				ordtotal = BeeScale.getValue(ordtotal * exchangeRate);
			// Compared exactly against 0, after conversion; the alert is followed by an
			// OrderUIUpdateEvent so the order view drops the cleared tender.
			if (ordtotal == 0) {// 0.00 sales not allowed
				order.clearLastTender();
				VibrateUtil.vibrate(400);
				Alerter.create(ePOSApplication.currentActivity)
						.setTitle("Zero Payment Not Allowed!")
						.setBackgroundColorRes(R.color.material_red_600)
						.setIcon(R.drawable.ic_error_white_24dp).show();
				EventBus.getDefault().post(new OrderUIUpdateEvent());
				return;
			}
			verifySignature.set(false);
			needCheckState.set(true);
			// clear all existing entries
			inQueues.clear();
			outQueues.clear();
			txQueues.clear();

			inQueues.add(ordtotal + "");
			setupSalesDialog(cardProcceedDialog);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when a new report may start; otherwise it alerts that the terminal is busy and
	 * returns false.
	 */
	public boolean checkCardNotWorking() {
		if (isCardWorking.get()) {
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
					.setTitle("Card Terminal Is Busy Now!")
					.setBackgroundColorRes(R.color.material_red_600)
					.setIcon(R.drawable.ic_error_white_24dp).show();
			return false;
		}
		return true;
	}

	private boolean isOrderScreen() {
		if (ePOSApplication.currentActivity instanceof ScreenShowActivity)
			return true;
		else
			return false;
	}

	/**
	 * The dialog is closed only while the order screen is current, but the update event is posted
	 * either way.
	 */
	public void dismissDialog() {
		if (isOrderScreen()) {
			try {
				this.releaseLeak();
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(new OrderUIUpdateEvent());
	}

	MDButton cancelButton;
	MDButton okButton;
	MDButton parkButton;

	/**
	 * Looks up each action button and drops the reference, leaving all three button fields null.
	 */
	private void releaseLeak() {
		try {
			if (dialog != null) {
				cancelButton = dialog
						.getActionButton(DialogAction.NEGATIVE);
				cancelButton = null;
				okButton = dialog.getActionButton(DialogAction.POSITIVE);
				okButton = null;
				parkButton = dialog
						.getActionButton(DialogAction.NEUTRAL);
				parkButton = null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any existing dialog with one whose three buttons are all hidden. The cashier cannot
	 * close it, so it stays until dismissDialog, finishSale or updateOrderScreen closes it. For
	 * example, with ordtotal 12.34 the content ends with Total : 12.34.
	 */
	public void setupSalesDialog(Context context) {
		if (dialog != null) {
			releaseLeak();
			if (dialog != null)
				dialog.dismiss();
			dialog = null;
		}
		String msg = "\n    "
				+ StringUtil.centerAdjust("Processing ....\n", 30) + "\n"
				+ StringUtil.centerAdjust("        Total :    "
						+ DF.format(ordtotal), 30);
		dialog = new MaterialDialog.Builder(context).title("").content(msg)
				.theme(Theme.LIGHT).autoDismiss(false).positiveText("")
				.neutralText("Park").negativeText("CANCEL").cancelable(false)
				.build();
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

	/**
	 * An old dialog is replaced only while it is showing. The action codes map to progress text,
	 * but the LASTTICKET action sent by postXZ matches none of them, so unless useElavon is set it
	 * is shown as given.
	 */
	public void setupXZDialog(String action, Context context) {
		if (dialog != null && dialog.isShowing() && dialog != null) {
			releaseLeak();
			dialog.dismiss();
			dialog = null;
		}

		if (useElavon) {
			action = "\nPerforming Do Settlement ...\n";
		} else if ("XBAL".equalsIgnoreCase(action)) {
			action = "\nProcessing X Report...\n";
		} else if ("ZBAL".equalsIgnoreCase(action)) {
			action = "\nProcessing Z Report...\n";
		} else if ("EOD".equalsIgnoreCase(action)) {
			action = "\nProcessing EOD Report...\n";
		} else if ("TICKET".equalsIgnoreCase(action)) {
			action = "\nProcessing Reprint...\n";
		}

		dialog = new MaterialDialog.Builder(context)
				.title("")
				.content(action)
				.theme(Theme.LIGHT)
				.autoDismiss(false)
				.positiveText("                  ")
				.neutralText("")
				.negativeText("CLOSE")
				.callback(
						new MaterialDialog.ButtonCallback() {
							@Override
							public void onNeutral(MaterialDialog dialog) {
								super.onNeutral(dialog);
							}

							@Override
							public void onPositive(MaterialDialog dialog) {
								dialog.dismiss();
							}

							// CLOSE clears the global flag and closes the dialog; it sends nothing
							// to the device.
							@Override
							public void onNegative(MaterialDialog dialog) {
								try {
									Log.e(TAG, "putting cancel");
									globalCardProcceed.set(
											false);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).cancelable(false).build();
		// OK stays hidden until handleXZDone shows it.
		okButton = dialog.getActionButton(DialogAction.POSITIVE);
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
	 * Closes the dialog on the order screen outside background mode, then records the card tender.
	 * If the balance is then zero it prints and saves the order; otherwise it only refreshes the
	 * order view.
	 */
	public void finishSale() {
		if (isOrderScreen() && !isBGMode.get()) {
			if(dialog!=null) {
				this.releaseLeak();
				dialog.dismiss();
				dialog = null;
			}
		}

		if (cashback.length() != 0) {
			try {
				BeeScale.getValue(Double.parseDouble(cashback) / 100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An existing tender has its sn text replaced. For example, auth code 123456 with an empty
		// ttid gives AC:123456 TID:, and SN: plus the slip number is appended when one is set.
		if (order.orderTenders.size() > 0) {
			OrderTender previous = order.getLastTender();
			if (authCode != null && authCode.length() > 0)
				previous.sn = "AC:" + this.authCode + " " + "TID:"
						+ ttid;
			if (slipNumber != null && slipNumber.length() > 0)
				previous.sn = previous.sn + " " + "SN:" + slipNumber;
		} else {
			// Without any tender, a new one is built for this media. It covers the whole remaining
			// balance and points back at the order.
			OrderTender tmpOt = new OrderTender();

			tmpOt.payID = media.recordID;
			tmpOt.reportGroup = media.TotalsMediaID;
			tmpOt.name = media.Name;
			tmpOt.isTender = true;

			tmpOt.orderTime = new Date();
			tmpOt.termID = ePOSApplication.termID;
			tmpOt.order = this.order;
			if (order.orderTenders == null) {
				order.orderTenders = new ArrayList<OrderTender>();
			}
			tmpOt.total = BeeScale.getValue(order.getBalance());
			tmpOt.sn = "AC:" + this.authCode + " " + "TID:"
					+ ttid;

			order.orderTenders.add(tmpOt);
		}
		// Receipts are printed here only when receipts are on and no fiscal printer is configured;
		// the save task runs in both modes.
		if (order.isZeroBalance()) {
			if (ePOSApplication.recieptOn) {
				if(!ePOSApplication.hasFiscal) {
					HardwareManager.getHM(mContext).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
				}
			}
			if (isBGMode.get())
				new SaveOrderTask(order, this.employee, true).execute();
			else {
				new SaveOrderTask(order, this.employee, true).execute();
			}
			lastTotal = null;
			lastMsg = "";
		} else {
			EventBus.getDefault().post(new OrderUIUpdateEvent());
		}
	}

	/**
	 * Relies on the buttons set by setupXZDialog; onRetrievePaymentResponse calls this first and
	 * then overwrites the content with the payment details.
	 */
	public void handleXZDone() {
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setText("OK");
		String show_msg = "\n"
				+ StringUtil.centerAdjust("Do Settlement Done!", 30)
				+ "\n\n";
		setContent(dialog, show_msg);
	}

	/**
	 * On the order screen outside background mode, the dialog shows the cancel message with only
	 * OK visible. Otherwise the result is kept in lastMsg and lastTotal. In both cases the last
	 * tender is dropped.
	 */
	public void handleCancel() {
		if (isOrderScreen() && !isBGMode.get()) {
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String show_msg = "\n"
					+ StringUtil.centerAdjust("Credit Card Payment Cancelled!",
							30) + "\n\n";
			if (order != null)
				order.clearLastTender();
			setContent(dialog, show_msg);

		} else {
			if (order != null)
				order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol()
					+ DF.format(ordtotal);
		}
	}

	/**
	 * Adds returnStatus, and failMsg as a reason line when it is not empty, to the failure text.
	 */
	public void handleFailed() {
		if (isOrderScreen() && !isBGMode.get()) {
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String show_msg = "\n"
					+ StringUtil.centerAdjust("Credit Card Payment Failed!", 30)
					+ "\n" + returnStatus
					+ (failMsg.length() > 0 ? "\n Reason : " + failMsg + "\n"
							: "") + "\n";
			if (order != null)
				order.clearLastTender();
			setContent(dialog, show_msg);
		} else {
			if (order != null)
				order.clearLastTender();
			lastMsg = "FAILED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol()
					+ DF.format(ordtotal);
		}
	}

	/**
	 * Maps NOCOMM, INVALID, CARDTIMEOUT and ENTERCASHTIMEOUT to their messages; any other reason
	 * leaves only blank lines. The buttons are null-checked here because this may run without a
	 * dialog having been built.
	 */
	public void handleNoComm(String reason) {
		if (isOrderScreen() && !isBGMode.get()) {
			if (okButton != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if (cancelButton != null) {
				cancelButton.setVisibility(View.INVISIBLE);
			}
			String show_msg = "\n"
					+ (("NOCOMM".equalsIgnoreCase(reason)) ? "Card Terminal Timeout\n\n"
							+ " Press CARD PAYMENT again and choose\n"
							+ "'Verify if payment go through'" + "\n"
							: ("INVALID".equalsIgnoreCase(reason)) ? "Card Terminal Respond Invalid Signal\n "
									: ("CARDTIMEOUT".equalsIgnoreCase(reason)) ? "Present Card Timeout\n "
											: (("ENTERCASHTIMEOUT"
													.equalsIgnoreCase(reason)) ? "CashBack Entry Timeout\n "
													: ""))
					+ "\n";
			if (order != null)
				order.clearLastTender();
			if (dialog != null)
				setContent(dialog, show_msg);
		} else {
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol()
					+ DF.format(ordtotal);
		}
	}

	/**
	 * Same pattern as handleNoComm, with a fixed not-idle message.
	 */
	public void handleNoIdle() {
		if (isOrderScreen() && !isBGMode.get()) {
			if (okButton != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if (cancelButton != null) {
				cancelButton.setVisibility(View.INVISIBLE);
			}
			String show_msg = "\n"
					+ "Creditcard Terminal Not Idle\nPlease Retry Later\n";
			order.clearLastTender();
			if (dialog != null)
				setContent(dialog, show_msg);
		} else {
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol()
					+ DF.format(ordtotal);
		}
	}

	/**
	 * Uses the current order's id when it has one. Otherwise it uses the stored order counter plus
	 * one. The number is passed to StringUtil.rightAdjust with width 12 and fill 0, so sales,
	 * refunds, lookups and tab names all share this id.
	 */
	public String getIDForCard() {
		Order o = ePOSApplication.getCurrentOrder();
		long id = 0;
		if (o != null && o.id != null)
			id = o.id;
		else {
			id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag()) + 1;
		}
		return StringUtil.rightAdjust(id + "", 12, "0");
	}

	public Order getCurrentOrder() {
		return order;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public String getLastTotal() {
		return lastTotal;
	}

	public void updateBtns(String type, String msg) {

	}

	/**
	 * Lets callers switch the result handling to lastMsg and lastTotal instead of the dialog.
	 */
	public void setBGMode(boolean bg) {
		isBGMode.set(bg);
	}
}

/*
 * Runs card payments for the current order through the card SDK's payment connector, with the
 * order's last tender as the amount. postSale refuses when no device is connected. Otherwise
 * confirmPostSale converts the amount at the exchange rate, rejects zero and queues it for the
 * worker thread that init starts, which sends a sale or manual refund. Listener callbacks hop to
 * the main looper: success records the auth code via finishSale, which prints and saves the order
 * once its balance is zero, and failure alerts and drops the tender. init must run first, since
 * connect builds the connector and only its listener sets deviceReady.
 */
package me.torvilix.epos.hardware.clover;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.clover.connector.sdk.v3.PaymentConnector;
import com.clover.remote.client.CloverDeviceConfiguration;
import com.clover.remote.client.USBCloverDeviceConfiguration;
import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.v1.printer.PrinterConnector;
import com.clover.sdk.v1.printer.job.ImagePrintJob;
import com.clover.sdk.v3.connector.IPaymentConnectorListener;
import com.clover.sdk.v3.remotepay.AuthResponse;
import com.clover.sdk.v3.remotepay.CapturePreAuthResponse;
import com.clover.sdk.v3.remotepay.CloseoutResponse;
import com.clover.sdk.v3.remotepay.ConfirmPaymentRequest;
import com.clover.sdk.v3.remotepay.ManualRefundRequest;
import com.clover.sdk.v3.remotepay.ManualRefundResponse;
import com.clover.sdk.v3.remotepay.PreAuthResponse;
import com.clover.sdk.v3.remotepay.ReadCardDataResponse;
import com.clover.sdk.v3.remotepay.RefundPaymentResponse;
import com.clover.sdk.v3.remotepay.RetrievePaymentResponse;
import com.clover.sdk.v3.remotepay.RetrievePendingPaymentsResponse;
import com.clover.sdk.v3.remotepay.SaleRequest;
import com.clover.sdk.v3.remotepay.SaleResponse;
import com.clover.sdk.v3.remotepay.TipAdded;
import com.clover.sdk.v3.remotepay.TipAdjustAuthResponse;
import com.clover.sdk.v3.remotepay.VaultCardResponse;
import com.clover.sdk.v3.remotepay.VerifySignatureRequest;
import com.clover.sdk.v3.remotepay.VoidPaymentRefundResponse;
import com.clover.sdk.v3.remotepay.VoidPaymentResponse;
import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;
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

import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CloverPrint;
import me.torvilix.epos.hardware.ICreditCardService;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.OrderUIUpdateEvent;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class CreditCardService4CloverNative implements ICreditCardService {
	/**
	 * Shared object built lazily by getInstance; disconnect sets it back to null so the next
	 * getInstance creates a fresh one.
	 */
	public static CreditCardService4CloverNative instance;
	private Context mContext;
	/**
	 * Single thread, so receipt renders and print jobs run one at a time in submit order;
	 * disconnect shuts it down with shutdownNow.
	 */
	private ExecutorService executorService;
	private Media media;
	public static final int TOTAL_HANDSHAKE_FAILED_RETRY = 20; 
	/**
	 * No grouping, two decimals, minus sign from the negative subpattern: 1234.5 formats as
	 * "1234.50" and -0.5 as "-0.50".
	 */
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");
	private static Account account;
	private static PrinterConnector printerConnector;
	private final static String TAG = "TESTCARD";
	/**
	 * Amounts waiting for the worker thread started in init; confirmPostSale clears it before each
	 * add, so it normally holds one pending amount.
	 */
	public BlockingQueue<String> inQueues = new ArrayBlockingQueue<String>(
			1000);
	public BlockingQueue<String> outQueues = new ArrayBlockingQueue<String>(
			1000);
	public BlockingQueue<String> txQueues = new ArrayBlockingQueue<String>(
			1000);
	public BlockingQueue<String> stateQueues = new ArrayBlockingQueue<String>(
			1000);
	
	public String lastMsg = "";
	public String lastMsgWithSeconds = "";
	public String lastTotal = "";
	public int stage = 0;
	public int TIMEOUT_COUNT = 60;
	public AtomicBoolean needCheckState = new AtomicBoolean(false);
	/**
	 * Set only by the listener's device connected and disconnected callbacks; postSale checks it
	 * before queuing anything.
	 */
	public AtomicBoolean deviceReady = new AtomicBoolean(false);
	/**
	 * When true, markFailed leaves the order alone and the handle methods write lastMsg and
	 * lastTotal instead of the dialog.
	 */
	public AtomicBoolean isBGMode = new AtomicBoolean(false);
	public AtomicBoolean stateMode = new AtomicBoolean(false);
	/**
	 * Cleared by postXZ "TO" and by the CLOSE button of the XZ dialog.
	 */
	public AtomicBoolean globalCardProcceed = new AtomicBoolean(false);
	public AtomicBoolean isUpdatingBtn = new AtomicBoolean(false);
	public AtomicBoolean salesMode = new AtomicBoolean(false);
	public boolean  cancelNow = false;
	public boolean  firstStageCancel = false;
	public Thread commportThread = null;
	public Thread resultThread = null;
	public Thread txThread = null;
	public boolean needSign = false;
	/**
	 * Recorded by confirmPostSale; the conversion there uses the argument directly.
	 */
	public double exchangeRate = 0;
	/**
	 * Static, so one connector is shared by every instance; connect returns early while it is
	 * non-null and disconnect resets it.
	 */
	private static PaymentConnector cloverConnector;
	Account cloverAccount;
	private IPaymentConnectorListener listener=null ;
	private int COLOR_PROCESSING = Color.rgb(211, 107, 32);
	private int COLOR_RECALLABLE = Color.RED;
	private Employee employee;
	public String mode = "350";
	
	private static final String APP_ID = "com.cloverconnector.java.simple.sample"	 + ":2.0.0";

	/**
	 * Written on the main thread by the sale and refund callbacks just before finishSale copies it
	 * into the tender's sn.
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
	
	private boolean is350;
	
	public Order order = null;

	public boolean useElavon = false;
	public String ELAVON_IP = "";
	public int     ELAVON_GET_STATE_PORT = 5189;
	public int     ELAVON_TX_PORT        = 5188;
	public int     ELAVON_SETTLEMENT_PORT = 5191;
	/**
	 * Amount for the terminal after exchange conversion, set by confirmPostSale and read by the
	 * request builders, the sales dialog and the status totals.
	 */
	public double  ordtotal = 0;
	private String port;

	public CreditCardService4CloverNative(Context context) {
		mContext = context;
		executorService = Executors.newSingleThreadExecutor();
		

	}

	/**
	 * ePOSApplication.context is used; the constructor does not assign instance, so objects made
	 * with new are never returned here.
	 */
	public static CreditCardService4CloverNative getInstance() {
		if(instance==null){
			instance = new CreditCardService4CloverNative(ePOSApplication.context);
		}
		return instance;
	}

	@Override
	public Media getMedia() {
		return media;
	}

	@Override
	public void setMedia(Media media) {
		this.media = media;
	}
	
	@Override
	public void init(Media m) {
		media=m;
		connect();
		// Single consumer of inQueues, which holds the amounts queued by confirmPostSale. A positive
		// last tender total starts a sale; zero or negative starts a manual refund. Either is sent
		// for ordtotal, the tender total converted at the exchange rate by confirmPostSale.
		commportThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(true){
					try {
						String msg2 = inQueues.take();
						LogUtils.e(TAG, "inqueue " + msg2);
						// The current order is read at take time and kept in the shared field that
						// finishSale and updateOrderScreen use later.
						order = ePOSApplication.getCurrentOrder();
						// For example a last tender of -5.00 goes to manualRefund, and 5.00 goes
						// to sale.
						if(order.getLastTenderTotal()>0)
							cloverConnector.sale(buildSalesRequest(order));
						else
							cloverConnector.manualRefund(buildRefund(order));
					}catch(Exception e1){
						// Any exception, such as a null order or connector, is logged and the loop
						// goes back to waiting for the next amount.
						LogUtils.e(TAG, "went wrong " + e1.getMessage());
					}
				}
			}
		});
		commportThread.start();
	}

	@Override
	public void disconnect(){
		try{
			commportThread.interrupt();
			executorService.shutdownNow();
			cloverConnector.removeCloverConnectorListener(listener);
			instance =null;
			cloverConnector =null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns at once while a connector exists. If building the listener throws, no connector is
	 * created, deviceReady stays false and postSale keeps refusing.
	 */
	public void connect() {
		try {
			if(cloverConnector!=null)return;
			cloverAccount = CloverAccount
					.getAccount(ePOSApplication.context);
			this.listener =new IPaymentConnectorListener() {
					@Override
					public void onSaleResponse(SaleResponse response) {
						// Work is posted to the main looper because finishSale and
						// updateOrderScreen touch the order and the UI.
						if(response.getSuccess()){
							try{
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										authCode = response.getPayment().getCardTransaction().getAuthCode();
										finishSale();
									}
								});
							}catch(Exception e){
								LogUtils.e(TAG,e.getMessage());
							}
						}else{
							// The terminal's reason becomes the alert title, and the order is
							// reopened without the last tender.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									updateOrderScreen(response.getReason());
								}
							});
						}
					}
					// The worker thread only requests sales and manual refunds, so the other
					// responses are not acted on here.
					@Override
					public void onAuthResponse(AuthResponse response) {
					}
					@Override
					public void onPreAuthResponse(PreAuthResponse response) {
					}
					@Override
					public void onCapturePreAuthResponse(
							CapturePreAuthResponse response) {
					}
					@Override
					public void onManualRefundResponse(ManualRefundResponse response) {
						if(response.getSuccess()){
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// A manual refund carries its auth code on the credit rather
									// than on a payment.
									authCode = response.getCredit().getCardTransaction().getAuthCode();
									finishSale();
								}
							});
						}else{
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									updateOrderScreen(response.getReason());
								}
							});
						}
					}
					@Override
					public void onRefundPaymentResponse(RefundPaymentResponse response) {
					}
					@Override
					public void onVoidPaymentResponse(VoidPaymentResponse response) {
					}
					@Override
					public void onVoidPaymentRefundResponse(VoidPaymentRefundResponse response) {
					}
					@Override
					public void onTipAdjustAuthResponse(TipAdjustAuthResponse response) {
					}
					@Override
					public void onRetrievePaymentResponse(RetrievePaymentResponse response) {
					}
					@Override
					public void onRetrievePendingPaymentsResponse(RetrievePendingPaymentsResponse response) {
					}
					@Override
					public void onCloseoutResponse(CloseoutResponse response) {
					}
					@Override
					public void onVaultCardResponse(VaultCardResponse response) {
					}
					@Override
					public void onReadCardDataResponse(ReadCardDataResponse response) {
					}
					@Override
					public void onConfirmPaymentRequest(ConfirmPaymentRequest response) {
					}
					@Override
					public void onVerifySignatureRequest(VerifySignatureRequest response) {
					}
					@Override
					public void onDeviceConnected() {
						deviceReady.set(true);
					}
					@Override
					public void onDeviceDisconnected() {
						deviceReady.set(false);
					}
					@Override
					public void onTipAdded(TipAdded tip) {
					}
				};
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage());
			return;
		}
		try {
			// The device is reset right after the connector is created; any exception in these two
			// steps is ignored.
			cloverConnector = new PaymentConnector(ePOSApplication.context, cloverAccount, this.listener,remoteApplicationId);
			cloverConnector.resetDevice();
		}catch(Exception e){}
	}
	
	/**
	 * Vibrates, shows a red alert for ten seconds, reopens the order, drops its last tender and
	 * refreshes it. The cast needs a ScreenShowActivity; on other screens the exception is printed
	 * after the alert and the tender clear have run.
	 */
	private void updateOrderScreen(String reason) {
		try{
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
			.setTitle(reason)
			.setBackgroundColorRes(R.color.material_red_600)
			.setIcon(R.drawable.ic_error_white_24dp)
			.setDuration(10000)
			.show();
			order.isClosed = false;
			order.clearLastTender();
			((ScreenShowActivity)ePOSApplication.currentActivity).updateOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private ManualRefundRequest buildRefund(Order order) {
		// ordtotal is zero or negative on this path, so multiplying by -100 gives positive cents,
		// e.g. -7.50 becomes 750.
		long l = (long)BeeScale.getValue((ordtotal * -100));
		ManualRefundRequest request = new ManualRefundRequest();
		request.setAmount(l);
		request.setExternalId(getIDForCard()+"");
		// Receipt selection is always off for refunds, while the sale request follows
		// PRINT_CARD_RECIEPT.
		request.setDisableReceiptSelection(true);
		request.setDisablePrinting(false);

		return request;
	}

	private SaleRequest buildSalesRequest(Order order) {
		// Converts the tender total at the exchange rate to cents, e.g. 12.34 becomes 1234; BeeScale
		// rounds the product before the cast truncates it.
		long l = (long)BeeScale.getValue((ordtotal * 100));
		SaleRequest request = new SaleRequest();
		// bitmask of allowed card entry methods
		request.setCardEntryMethods(36623);
		request.setAmount(l);
		// The external id is the value from getIDForCard, the current order id or the next order
		// id.
		request.setExternalId(getIDForCard());
		// The receipt choice on the terminal follows the application's card receipt setting.
		if(ePOSApplication.PRINT_CARD_RECIEPT){
			request.setDisableReceiptSelection(false);
		}else{
			request.setDisableReceiptSelection(true);
		}
		  // Confirmations and signatures are accepted on the device, which matches the empty
		  // confirm and signature callbacks in the listener.
		  request.setAutoAcceptPaymentConfirmations(true);
		  request.setDisableDuplicateChecking(true);
		  request.setAutoAcceptSignature(true);
		  request.setDisableCashback(true);
		  
		
		request.setDisablePrinting(false);

		return request;
	}
	
    final private static String HEXES = "0123456789ABCDEF";

	String remoteApplicationId="YOUR_REMOTE_APPLICATION_ID";

	/**
	 * Builds a USB device configuration from the application context and APP_ID; connect builds
	 * its connector from the account instead.
	 */
	public static CloverDeviceConfiguration getUSBConfiguration(){
	    return new USBCloverDeviceConfiguration(ePOSApplication.context, APP_ID);
	}
	
	/**
	 * In foreground mode the last tender is dropped and the order becomes a bar tab named "CHK:"
	 * followed by getIDForCard; in background mode nothing changes.
	 */
	public void markFailed() {
		try{
			if(order!=null){
				if(!isBGMode.get()){
					order.clearLastTender();
					order.tabName = "CHK:"+ getIDForCard();
					order.orderType = new Long(Order.BAR_TAB_TYPE);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void postXZ(String cmd,Activity _this) {
		// "TO" only clears the global processing flag and never queues anything. The payment
		// connector has no report or reprint call.
		if(cmd.equalsIgnoreCase("TO")){
			globalCardProcceed.set(false);
			return;
		}
		UIManager.alert("Functions Not Supported!");
	}
	
	

	@Override
	public void postSale(double _exchange,Activity _this) {
		if(deviceReady.get()){
			confirmPostSale(_exchange, _this);
		}else{
			ePOSApplication.getCurrentOrder().clearLastTender();
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
			.setTitle("Card Terminal Not Connected, Try Again Later!")
			.setBackgroundColorRes(R.color.material_red_600)
			.setIcon(R.drawable.ic_error_white_24dp)
			.show();
		}
	}
	/**
	 * Option 0 clears the tender and calls postXZ with "CHECKTICKET", which here only shows the
	 * not supported alert. Option 1 posts the same payment again, and any other option clears the
	 * tender. The field order must already be set.
	 */
	public void choosePost(final double _exchange,final Activity _context){
		Spanned[] items = new Spanned[]{Html.fromHtml("<big><big><big><big><b>Verify if payment go through</b><big></big></big></big>"),Html.fromHtml("<big><big><big><big><b>Post New Payment</b></big><big></big></big>"),Html.fromHtml("<big><big><big><big><b>Cancel</b><big></big></big></big>")};
		new MaterialDialog.Builder(_context)
		.items(items)
		.itemsCallback(new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog,
					View itemView, int which, CharSequence text) {
				dialog.dismiss();
				if(which==0){
					order.clearLastTender();
					postXZ("CHECKTICKET",_context);
				}else if(which==1){
					confirmPostSale(_exchange,_context);
				}else{
					order.clearLastTender();
				}
			}
		})
		.build().show();
	}
	/**
	 * Every step sits in one try, and exceptions are swallowed: if media is null, for example,
	 * nothing is queued and no message is shown.
	 */
	public void confirmPostSale(final double _exchange,final Activity _this) {
    	try{
			lastMsg = "";
			lastMsgWithSeconds = "";
			salesMode.set(true);
			employee = ePOSApplication.employee;
			isBGMode.set(false);
			order = ePOSApplication.getCurrentOrder();
			order.remark = media.Name;
			exchangeRate = _exchange;
			ordtotal = order.getLastTenderTotal();
			Log.e(TAG,"getting " + ordtotal);
			// A rate above 1e-11 counts as set: a 10.00 tender at rate 1.2 becomes 12.00, while a
			// rate of 0 leaves the amount unconverted.
			if (_exchange > 0.00000000001)
				ordtotal = BeeScale.getValue((ordtotal * _exchange));
			// Only exact zero is rejected; a negative amount passes through and becomes a manual
			// refund in the worker.
			if(ordtotal==0){
				order.clearLastTender();
				VibrateUtil.vibrate(400);
				Alerter.create(ePOSApplication.currentActivity)
				.setTitle("Zero Payment Not Allowed!")
				.setBackgroundColorRes(R.color.material_red_600)
				.setIcon(R.drawable.ic_error_white_24dp)
				.show();
				EventBus.getDefault().post(new OrderUIUpdateEvent());
				return;
			}
			verifySignature.set(false);
			needCheckState.set(true);
			// All three queues are emptied so that a stale amount from an earlier attempt is not
			// sent with this one.
			inQueues.clear();
			outQueues.clear();
			txQueues.clear();
				inQueues.add(""+ordtotal);

    	}catch(Exception e){
    		
    	}
	}

	/**
	 * Returns false and shows a busy alert while isCardWorking is set, and true when the terminal
	 * is free.
	 */
	public boolean checkCardNotWorking() {
		if(isCardWorking.get()){
			VibrateUtil.vibrate(400);
			Alerter.create(ePOSApplication.currentActivity)
			.setTitle("Card Terminal Is Busy Now!")
			.setBackgroundColorRes(R.color.material_red_600)
			.setIcon(R.drawable.ic_error_white_24dp)
			.show();
			return false;
		}
		return true;
	}

	public AtomicBoolean verifySignature = new AtomicBoolean(false);
	public String failMsg = "";
	public String returnStatus = "";
	public boolean verifyFailed = true;
	public AtomicBoolean isCardWorking = new AtomicBoolean(false);
	/**
	 * One dialog field is shared by the sales and XZ dialogs; each setup method dismisses the old
	 * one before building its own.
	 */
	MaterialDialog dialog = null;
	MDButton cancelButton;
	MDButton okButton;
	MDButton parkButton;



	private boolean isOrderScreen(){
		return ePOSApplication.currentActivity instanceof ScreenShowActivity;
	}
	/**
	 * The dialog is touched only on the order screen, but the UI update event is posted in every
	 * case.
	 */
	public void dismissDialog() {
		if(isOrderScreen()==true){
			try {
				releaseLeak();
				if (dialog != null)
					dialog.dismiss();
				dialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(new OrderUIUpdateEvent());
	}
	
	/**
	 * The button lookups are discarded; only the three field references are cleared before the
	 * dialog goes away.
	 */
	private void releaseLeak() {
		try{
			if(dialog!=null){
				dialog.getActionButton(DialogAction.NEGATIVE);
				cancelButton = null;
				dialog.getActionButton(DialogAction.POSITIVE);
				okButton = null;
				dialog.getActionButton(DialogAction.NEUTRAL);
				parkButton = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setupSalesDialog(final Context context) {
		if(dialog!=null){
			releaseLeak();
			if(dialog!=null)
				dialog.dismiss();
			dialog = null;
		}
		String DIALOG_MSG = "";
		DIALOG_MSG = "\n    "+ StringUtil.centerAdjust("Processing ....\n", 30) +"\n"+
				StringUtil.centerAdjust("        Total :    " + DF.format(ordtotal), 30);
		dialog = new MaterialDialog.Builder(context).title("").content(DIALOG_MSG)
				.theme(Theme.LIGHT).autoDismiss(false).positiveText("").neutralText("Park")
				.negativeText("CANCEL").
				cancelable(false).build();
				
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
	public void setupXZDialog(String cmd,final Context context) {

		// Unlike setupSalesDialog, the old dialog is replaced only while it is showing.
		if(dialog!=null && dialog.isShowing()){
			releaseLeak();
			dialog.dismiss();
			dialog = null;
		}
		String cmdMessage = cmd;
		// useElavon takes priority over the command; an unrecognised command is shown as given.
		if(useElavon){
			cmdMessage = "\nPerforming Do Settlement ...\n";
		}else if(cmd.equalsIgnoreCase("XBAL")){
			cmdMessage = "\nProcessing X Report...\n";
		}else if(cmd.equalsIgnoreCase("ZBAL")){
			cmdMessage = "\nProcessing Z Report...\n";
		}else if(cmd.equalsIgnoreCase("EOD")){
			cmdMessage = "\nProcessing EOD Report...\n";
		}else if(cmd.equalsIgnoreCase("TICKET")){
			cmdMessage = "\nProcessing Reprint...\n";
		}
		// The blank positive text keeps the OK button in the layout while hidden, until
		// handleXZDone relabels and shows it.
		dialog = new MaterialDialog.Builder(context).title("").content(cmdMessage).theme(Theme.LIGHT).autoDismiss(false).positiveText("                  ").neutralText("").negativeText("CLOSE").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNeutral(MaterialDialog dialog) {
				super.onNeutral(dialog);
			}
			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
			}
			@Override
			public void onNegative(MaterialDialog dialog) {
				try{
					Log.e(TAG,"putting cancel");
					globalCardProcceed.set(false);
					dialog.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).cancelable(false).build();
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
	 * A null page is ignored. Rendering and printing run on the executor, away from the main
	 * thread, using the account that connect loaded; failures are only logged.
	 */
	public void printHtml(final String _html){
		if(_html==null) return;

		executorService.submit(new Runnable(){
			@Override
			public void run() {
				try {
					Bitmap bmp = getBitmap(_html);
					ImagePrintJob printJob = new ImagePrintJob.Builder().bitmap(bmp).build();
			printJob.print(ePOSApplication.context, cloverAccount);
				}catch(Exception e){
					Log.e(TAG, e.getMessage());
				}
			}
		});
}
	public void finishSale(){
		finishSale(false);
	}
	public void finishSale(boolean _void) {
			// With tenders present, the last one gets "AC:<auth> TID:<ttid>" only when authCode is
			// non-empty, and " SN:<slip>" is appended when slipNumber is non-empty.
			if(order.orderTenders.size()>0){
				OrderTender tender = this.order.getLastTender();
				if(authCode!=null && authCode.length()>0)
					tender.sn = "AC:"+authCode + " TID:" + ttid;
				if(slipNumber!=null && slipNumber.length()>0)
					tender.sn += " SN:" + slipNumber;
			}else{
				// Without tenders, a new tender is built from the media for the whole remaining
				// balance; e.g. auth 123456 and empty ttid give sn "AC:123456 TID:".
				OrderTender tender = new OrderTender();
				tender.payID = media.recordID;
				tender.reportGroup = media.TotalsMediaID;
				tender.name = media.Name;
				tender.isTender = true;
				tender.orderTime = new Date();
				tender.termID = ePOSApplication.termID;
				tender.order = order;
				if(order.orderTenders==null){
					order.orderTenders = new ArrayList<OrderTender>();
				}
				tender.total = BeeScale.getValue(order.getBalance());
				tender.sn = "AC:"+authCode + " TID:" + ttid;
				order.orderTenders.add(tender);
			}
			
			// A zero balance prints the HTML receipt when receipts are on and saves the order;
			// otherwise an update event redraws the remaining balance.
			if(order.isZeroBalance()){
				ePOSApplication.currentActivity.showMessage("",false,false);
				if(ePOSApplication.recieptOn){
					printHtml(CloverPrint.getInstance().getHtmlPrint(order,getIDForCard()));
				}
				if(isBGMode.get()){
					new SaveOrderTask(order,
							employee, true).execute();
				}else
					new SaveOrderTask(order,
							employee, true).execute();
				// Clearing the status strings keeps getLastMsg and getLastTotal from reporting
				// this finished payment later.
				lastTotal = null;
				lastMsg = "";
			}else{
			EventBus.getDefault().post(new OrderUIUpdateEvent());
			}
			

	}

	

	/**
	 * Called from the print executor's thread, so the WebView render does not block the main
	 * thread.
	 */
	private  Bitmap getBitmap(String _html){
		return new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent.html(_html)).build().getBitmap();
	}





	@Override
	public void postVoid(OrderTender tender) {
	}

	@Override
	public void updateBtns(String string, String string2) {
	}

	
	/**
	 * Needs the dialog and both buttons built by setupXZDialog; it swaps CLOSE for OK and shows a
	 * done message.
	 */
	public void handleXZDone(){
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		okButton.setText("OK");
		String DIALOG_MSG = "\n" + 
				StringUtil.centerAdjust("Do Settlement Done!",30)+"\n\n";
		dialog.setContent(DIALOG_MSG);
	}

	/**
	 * On the order screen in foreground mode the dialog shows the cancel message; otherwise the
	 * outcome goes to lastMsg and lastTotal, e.g. "$" and 12.5 give "Total: $12.50".
	 */
	public void handleCancel() {
		if(isOrderScreen()==true && isBGMode.get()==false){
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String DIALOG_MSG = "\n" + 
					StringUtil.centerAdjust("Credit Card Payment Cancelled!",30)+"\n\n";
			if(order!=null)
				order.clearLastTender();
			dialog.setContent(DIALOG_MSG);
		}else{
			if(order!=null)
				order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);		
		}
	}


	
	/**
	 * The dialog text includes returnStatus, and adds a Reason line only when failMsg is
	 * non-empty.
	 */
	public void handleFailed(){
		if(isOrderScreen()==true && isBGMode.get()==false){
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			okButton.setText("OK");
			String DIALOG_MSG =  "\n" + 
					StringUtil.centerAdjust("Credit Card Payment Failed!",30)+"\n" + returnStatus + (failMsg.length()>0?("\n Reason : " +failMsg+ "\n"):"")+
					"\n";
			if(order!=null)
				order.clearLastTender();
			dialog.setContent(DIALOG_MSG);
		}else{
			if(order!=null)
				order.clearLastTender();
			lastMsg = "FAILED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);		
		}
	}
	

	
	
	/**
	 * Status codes match case-insensitively: NOCOMM, INVALID, CARDTIMEOUT and ENTERCASHTIMEOUT
	 * each get their own text, and any other code gives a blank message.
	 */
	public void handleNoComm(String returnStatus){
		if(isOrderScreen()==true && isBGMode.get()==false){
			if(okButton!=null){
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if(cancelButton!=null){
				cancelButton.setVisibility(View.INVISIBLE);
			}
			String DIALOG_MSG = "\n" + ((returnStatus.equalsIgnoreCase("NOCOMM")?"Card Terminal Timeout\n\n Press CARD PAYMENT again and choose\n'Verify if payment go through'\n" :
				(returnStatus.equalsIgnoreCase("INVALID")?"Card Terminal Respond Invalid Signal\n ":
					(returnStatus.equalsIgnoreCase("CARDTIMEOUT")?"Present Card Timeout\n ":
						(returnStatus.equalsIgnoreCase("ENTERCASHTIMEOUT")?"CashBack Entry Timeout\n ":"")))))+
					"\n";
			if(order!=null)
				order.clearLastTender();
			if(dialog!=null)
				dialog.setContent(DIALOG_MSG);
		}else{
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);		
		}
	}
	

	/**
	 * Uses the current order's id, or the stored order counter plus one for an unsaved order,
	 * passed to StringUtil.rightAdjust with width 12 and fill "0".
	 */
	public String getIDForCard() {
		Order o = ePOSApplication.getCurrentOrder();
		long id;
		if(o!=null && (o.id!=null))
			id = o.id;
		else
			id = SPIDUtils.getInstance().getIDForTag(IDType.ORDER.getTag()) + 1L;
		return StringUtil.rightAdjust(""+(id), 12, "0");
	}

	@Override
	public Order getCurrentOrder() {
		return order;
	}

	@Override
	public String getLastMsg() {
		// lastMsg and lastTotal carry the result of a background payment, since no dialog is shown
		// in that mode.
		return lastMsg;
	}

	@Override
	public String getLastTotal() {
		return lastTotal;
	}


	/**
	 * The foreground branch null-checks the buttons and the dialog, but not order, before clearing
	 * its last tender.
	 */
	public void handleNoIdle() {
		if(isOrderScreen()==true && isBGMode.get()==false){
			if(okButton!=null){
				okButton.setVisibility(View.VISIBLE);
				okButton.setText("OK");
			}
			if(cancelButton!=null){
				cancelButton.setVisibility(View.INVISIBLE);
			}
			String DIALOG_MSG = "\n" + "Creditcard Terminal Not Idle\n" +
					"Please Retry Later\n";
			order.clearLastTender();
			if(dialog!=null)
				dialog.setContent(DIALOG_MSG);
		}else{
			order.clearLastTender();
			lastMsg = "CANCELED";
			lastTotal = "Total: " + ePOSApplication.currency.getSymbol() + DF.format(ordtotal);		
		}
	}

	@Override
	public void forceCheck() {
	}

	@Override
	public void postRefund(OrderTender tender) {
	}

	@Override
	public void postState() {
	}
	
	@Override
	public void setBGMode(boolean flag) {
		isBGMode.set(flag);
	}
	

	
	
	public void addTotal(double _total){
	}

	public void destroy() {
	}

}

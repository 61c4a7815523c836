/*
 * Drives the on-screen dialogs for a card sale or terminal report, and turns status strings from
 * the card service into dialog updates. One shared dialog field is built by setupSalesDialog or
 * setupXZDialog. It is then rewritten in place by showMessage, showVerifySignature and the event
 * handlers, so those later calls do nothing, or fail inside a catch, until a setup method has run.
 * Status strings reach outputUI tagged with a job hash and are moved onto the UI thread. There
 * they either change the text or call back into the service to cancel, verify, reverse or finish
 * the sale.
 */
package me.torvilix.epos.hardware.ingenico.handler;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.CreditCardService4Ingenico;
import me.torvilix.epos.hardware.ingenico.data.BroadcastCode;
import me.torvilix.epos.hardware.ingenico.event.ReportCloseEvent;
import me.torvilix.epos.hardware.ingenico.event.TimeoutEvent;
import me.torvilix.epos.ui.UIManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CreditCardUI {
	String TAG = "TESTCARD";
	/**
	 * Counts TIMEOUT and CARDTIMEOUT statuses during one sale. setupSalesDialog resets it to 0,
	 * and outputUI reads it to turn the third timeout into a cable message.
	 */
	public int TIMEOUT_COUNT = 0;
	public CreditCardService4Ingenico ccs = null;
	private ExecutorService exe = Executors.newSingleThreadExecutor();
	/**
	 * The single dialog every method works on. Each setup call replaces it, and closeDialog and
	 * setupSalesDialog set it to null.
	 */
	MaterialDialog dialog = null;
 
	public CreditCardUI(final CreditCardService4Ingenico ccs){
		this.ccs = ccs; 
		// Registration lets onTimeoutSecondS and onReportCLose receive events posted on the
		// default bus.
		EventBus.getDefault().register(this);
	}
	
 
	/**
	 * Offers three ways to resolve a sale whose outcome is unknown. Index 0 logs VERIFY and asks
	 * the service for a CHECKTICKET report. Index 1 logs POST NEW and posts the sale again with
	 * exchange. Index 2 only logs ABORT. Every choice is logged under REPOST.
	 */
	public void choosePost(final double exchange, final Activity context){
	
		final Spanned[] list = new Spanned[3];
		list[0] = Html.fromHtml("<big><big><big><big><b>Verify if payment go through</b>" + "<big></big></big></big>");
		list[1] = Html.fromHtml("<big><big><big><big><b>Post New Payment</b></big>" + "<big></big></big>");
		list[2] = Html.fromHtml("<big><big><big><big><b>Cancel</b>" + "<big></big></big></big>");
		new MaterialDialog.Builder(context)
	     .items(list)
	     .itemsCallback(new MaterialDialog.ListCallback() {
	         @Override
	         public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
	           dialog.dismiss();
	           String name = "ABORT By";
	           if(which==0){
	        	   name = "VERIFY By";
	           }else if(which==1){
	        	   name = "POST NEW By";
	           }
	           // If reading the employee fails, the label is logged without the employee id and
	           // name.
	           try{
	           	name=name+" " + ePOSApplication.employee.recordID + " " + ePOSApplication.employee.FirstName +" " + ePOSApplication.employee.LastName;
	           }catch(Exception e){
	           	
	           }
	           ccs.logResult(name, "REPOST", 200);
	           if(which==0){
	        	   ccs.postXZ("CHECKTICKET", context);
	           }else if(which==1){
	        	   ccs.confirmPostSale(exchange);
	           }
	         }
	     })
	     .build()
	     .show();	
	}
	
	/**
	 * Dismisses and clears the dialog only while it is showing; a hidden dialog stays in the
	 * field.
	 */
	public void closeDialog(){
		try{
		if((dialog!=null)&&dialog.isShowing()){
			dialog.dismiss();
			dialog=null;
		}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Countdown events arrive from the bus, so the title change is posted to the UI thread before
	 * touching the view.
	 */
	@Subscribe
	public void onTimeoutSecondS(final TimeoutEvent to){
		
		UIManager.runUI(new Runnable(){

			@Override
			public void run() {
				updateSeconds(to.timeout);
			}
			
		});
	}
	
	@Subscribe
	public void onReportCLose(final ReportCloseEvent event){
		UIManager.runUI(new Runnable(){

			@Override
			public void run() {
				if(dialog!=null){
					try{
						dialog.dismiss();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	/**
	 * Shows the remaining seconds in the title. When to equals the service's TIMEOUT_COUNT
	 * constant, the title is blanked instead of showing that number.
	 */
	private void updateSeconds(long to){
		if(dialog!=null){
			if(to==CreditCardService4Ingenico.TIMEOUT_COUNT){
				dialog.getTitleView().setText("");
			}else{
				dialog.getTitleView().setText(to+"");
			}
		}
	}
	
	/**
	 * Starts a sale: resets the timeout counter, dismisses any earlier dialog, and shows
	 * Processing with the post total formatted by the current currency.
	 */
	public void setupSalesDialog(){
		Activity context = UIManager.getActivity();
		
		TIMEOUT_COUNT = 0;
		if(dialog!=null){
			try{
			dialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
			dialog = null;
		}
		String t = ePOSApplication.currency.getDF().format(ccs.creditCardData.postTotal);
		// Both lines are centered to 30 columns so they line up inside the bold, centered content
		// view.
		String tt = StringUtil.centerAdjust("Processing ....\n", 30)+"\n" + StringUtil.centerAdjust("        Total :    "+t, 30);  
		String msg = "\n    "+tt;
		// autoDismiss(false) stops button presses from closing the dialog by themselves, so each
		// callback decides. cancelable(false) blocks back presses and outside taps.
		dialog = new MaterialDialog.Builder(context)
	    .title("")
	    .content(msg)
	    .theme(Theme.LIGHT)
	    .autoDismiss(false)
	    .positiveText("")
	    .neutralText("Park")
	    .negativeText("CANCEL")
	    .callback(new MaterialDialog.ButtonCallback() {
	    	    @Override
	    	    public void onPositive(MaterialDialog dialog) {
	    	        dialog.dismiss();
	    	    }
	    	    @Override
	    	    public void onNegative(MaterialDialog dialog) {
	    	        // The negative button serves as both Cancel and Close. While it reads CANCEL,
	    	        // it is hidden and a cancel is sent, and the dialog stays open for the
	    	        // terminal's answer. Once showMessage has relabelled it CLOSE, pressing it
	    	        // dismisses the dialog.
	    	        MDButton mdb = dialog.getActionButton(DialogAction.NEGATIVE);
	    	        if(mdb.getText().toString().equalsIgnoreCase("CANCEL")){
	    	        	mdb.setVisibility(View.INVISIBLE);
	    	        	ccs.postCancel();
	    	        }else{
	    	        	dialog.dismiss();
	    	        }
	    	    }
	    	    @Override
	    	    public void onNeutral(MaterialDialog dialog) {
	    	    }
	    	})
	    .cancelable(false)
	    .build();
		// The positive and Park buttons are hidden after building, so only the negative button can
		// be pressed.
		MDButton mdb = dialog.getActionButton(DialogAction.POSITIVE);
		mdb.setVisibility(View.INVISIBLE);
		mdb.setTextSize(25);
		mdb = dialog.getActionButton(DialogAction.NEUTRAL);
		mdb.setVisibility(View.INVISIBLE);
		mdb.setTextSize(25);

		mdb = dialog.getActionButton(DialogAction.NEGATIVE);
		mdb.setVisibility(View.VISIBLE);
		mdb.setTextSize(25);
		dialog.getTitleView().setGravity(Gravity.RIGHT);
		dialog.getTitleView().setTextSize(25);
		dialog.getContentView().setGravity(Gravity.CENTER);
		dialog.getContentView().setTypeface(null, Typeface.BOLD);
		dialog.getContentView().setTextSize(30);

		dialog.show();
 
	}
	
	/**
	 * Opens the report or ticket-check dialog. XBAL, ZBAL and CHECKTICKET get fixed texts; any
	 * other code is shown as Processing followed by the code. The timeout counter is not reset
	 * here.
	 */
	public void setupXZDialog(String msg){
		Activity context = UIManager.getActivity();
		if(msg.equalsIgnoreCase("XBAL")){
			msg = "\nProcessing X Report...\n";
		}else if(msg.equalsIgnoreCase("ZBAL")){
			msg = "\nProcessing Z Report...\n";
		}else if(msg.equalsIgnoreCase("CHECKTICKET")){
			msg = "\n         Verifying...        \n";
		}else{
			msg = "\nProcessing "+msg+"\n";
		}
		
		String tt = msg;  
		String msg1 = tt;
		// The title starts as 10, but its text size is set to 0 below, so countdown updates
		// written by updateSeconds are not visible in this dialog.
		dialog = new MaterialDialog.Builder(context)
	    .title("10")
	    .content(msg1)
	    .theme(Theme.LIGHT)
	    .autoDismiss(false)
	    .positiveText("                  ")
	    .neutralText("")
	    .negativeText("CLOSE")
	    .callback(new MaterialDialog.ButtonCallback() {
	    	    @Override
	    	    public void onPositive(MaterialDialog dialog) {
	    	        dialog.dismiss();
	    	    }
	    	    @Override
	    	    public void onNegative(MaterialDialog dialog) {
	    	    		try{
	    	    		Log.e(TAG, "putting cancel");
	    	    		dialog.dismiss();
	    	    		}catch(Exception e){
	    	    			e.printStackTrace();
	    	    		}
	    	    }
	    	    @Override
	    	    public void onNeutral(MaterialDialog dialog) {
	    	    		super.onNeutral(dialog);
	    	     }
	    	})
	    .cancelable(false)
	    .build();
		MDButton mdb = dialog.getActionButton(DialogAction.POSITIVE);
		mdb.setVisibility(View.INVISIBLE);
		mdb.setTextSize(25);
		mdb = dialog.getActionButton(DialogAction.NEGATIVE);
		mdb.setVisibility(View.VISIBLE);
		mdb.setTextSize(25);

		
		dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.INVISIBLE);
		dialog.getTitleView().setTextSize(0);
		dialog.getContentView().setGravity(Gravity.CENTER);
		dialog.getContentView().setTypeface(null, Typeface.BOLD);
		dialog.getContentView().setTextSize(30);
		dialog.show();
	
	}

	/**
	 * Hides the negative button so the sale can no longer be cancelled from the dialog.
	 */
	private void hideCancelButton() {
		if(dialog!=null){
			MDButton mdb = dialog.getActionButton(DialogAction.NEGATIVE); 
			mdb.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Replaces the content with a signature prompt in which YES and NO are clickable. YES
	 * dismisses the dialog and calls finishSale(false). NO shows a reversal notice and reverses
	 * the ticket's transaction. An exception, such as a null dialog, is only logged.
	 */
	private void showVerifySignature(){
		try{
		Log.e("HKHK", "show verify dialog ");
		
		final SpannableString message = new SpannableString("\n          IS SIGNATURE OK?\n" + 
				"\n              YES         NO");
		ClickableSpan s1 = new ClickableSpan() {
		         @Override
		         public void onClick(View textView) {
		        	 try{
		        		 
		        		 if(dialog!=null){
		        			 dialog.dismiss();
		        		 }
		        		 ccs.finishSale(false);
		        	 }catch(Exception e){
		        		 Log.e("TESRCARD","yes yes " + e.getMessage());
		        	 }
		         }

		         @Override
		         public void updateDrawState(TextPaint ds) {
		             super.updateDrawState(ds);
		             ds.setUnderlineText(false);
		         }
		}; 
		ClickableSpan s2 = new ClickableSpan() {
	         @Override
	         public void onClick(View textView) {
	        	 //reverse
	        	 try {
	        		 showMessage("Card Payment Reversal ....", false);
	        		 ccs.postRev(ccs.creditCardData.ticketResult.txn);
				} catch (Exception e) {e.printStackTrace();
					
				}
	         }
	         @Override
	         public void updateDrawState(TextPaint ds) {
	             super.updateDrawState(ds);
	             ds.setUnderlineText(false);
	         }
		}; 
		// The span offsets depend on the exact spacing of the text. One newline, ten spaces, the
		// 16-character question, two newlines and fourteen spaces put YES at 43 to 46. Nine more
		// spaces put NO at 55 to 57. Any edit to the string means recomputing these offsets.
		message.setSpan(s1, 43, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//"YES"
		message.setSpan(s2, 55, 57, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//"NO"
		
		dialog.setContent(message);
		}catch(Exception e){
			Log.e("HKHK", "show verify " + e.getMessage());
		}
		
		
	}
	
	
	/**
	 * Replaces the content text. With cancel true, the negative button is shown and relabelled
	 * CLOSE, which makes the sales dialog's negative callback dismiss instead of cancelling.
	 */
	private void showMessage(String message, boolean cancel){
		if(dialog!=null){
			dialog.getContentView().setText(message);
			if(cancel){
				MDButton mdb = dialog.getActionButton(DialogAction.NEGATIVE); 
				mdb.setVisibility(View.VISIBLE);
				mdb.setText("CLOSE");
			}
		}
	}

	/**
	 * Shows VERIFYING and calls postVerify on the service; outputUI uses this for communication
	 * and timeout statuses.
	 */
	public void handleVerify(String ans) {
		String s = StringUtil.centerAdjust("VERIFYING...", 30);
		showMessage(s + "\n\n", false);
		ccs.postVerify();
	}
	
	public void handleVerifySign(String ans) {
		StringUtil.centerAdjust(ans, 30);
	}

	/**
	 * Shows the text centered and turns the negative button into CLOSE.
	 */
	public void handleFailed(String msg) {
		String s = StringUtil.centerAdjust(msg, 30);
		showMessage(s + "\n\n", true);
	}
	
	public void handleNotConnected(String msg) {
		String s = StringUtil.centerAdjust(msg, 30);
		showMessage(s + "\n\n", true);
	}

	/**
	 * Applies a job's status string on the UI thread. Messages whose hashcode differs from the
	 * current lastJob's hash are dropped, so output from an earlier job cannot change the dialog.
	 */
	public void outputUI(final int hashcode, final String msg) {
		UIManager.runUI(new Runnable(){

			@Override
			public void run() {
			try{
				if (hashcode == CreditCardService4Ingenico.lastJob.hashCode()) {
					if ((msg == null) || (msg.length() == 0))
						return;
					String localMsg = msg;
					Log.e("HKHK", "message is " + localMsg);
					// Broadcast codes are translated before the contains checks.
					if(msg.contains("BROADCAST CODE")){
						localMsg = BroadcastCode.getCode(msg);
					}
					
					if(localMsg.contains("DISPLAYVERIFY")){
						showMessage("Please verify customer signature", false);
						return;
					}
					
					if(localMsg.contains("VERIFYSIGN")){
						showVerifySignature();
						return;
					}
					
					if(localMsg.contains("REVOK")){
						showMessage("Payment reversal success!", true);
						return;
					}
					
					if(localMsg.contains("REVFAIL")){
						showMessage("Payment reversal failed", true);
						return;
					} 
					
					// Any other non-empty text that is not receipt data is shown with the total
					// below it. The cancel button stays visible only while the text asks to
					// present, insert or swipe a card.
					if ((localMsg.length() > 0)
							&& (!localMsg.contains("CREDIT_CARD_RECEIPT"))) {
						String out = localMsg;
						out = StringUtil.centerAdjust(out, 30) + "\n\n";
						String t = ePOSApplication.currency.getDF().format(ccs.creditCardData.postTotal);
						out = out + StringUtil.centerAdjust("     Total :          "+t, 30) +"   ";
						 
						if((out.contains("PRESENT")||out.contains("INSERT")||out.contains("SWIPE"))){
						}else {
							hideCancelButton();
						}
						showMessage(out, false);
					}
					// status codes are matched against the raw message
					if (msg.equalsIgnoreCase("REV_DONE")) {
						handleFailed("Payment Failed Or Voided!");
						return;
					}
					// Example: a FAILED status is first drawn by the block above as text with the
					// total, then replaced here by the failure message with CLOSE.
					if (msg.equalsIgnoreCase("FAILED")) {
						handleFailed("Payment Failed Or Voided!");
						return;
					}
					// Communication, timeout, verify and invalid statuses trigger a verify, except
					// the third TIMEOUT or CARDTIMEOUT of a sale. For example, counts 1 and 2
					// verify, count 3 shows the cable message, and count 4 verifies again because
					// the test is equality.
					if (msg.equalsIgnoreCase("NOCOMM")||msg.equalsIgnoreCase("TIMEOUT")||msg.equalsIgnoreCase("VERIFY")||msg.equalsIgnoreCase("INVALID")||msg.equalsIgnoreCase("CARDTIMEOUT")||msg.equalsIgnoreCase("ENTERCASHTIMEOUT")) {
						int reason = 0;
						if(msg.equalsIgnoreCase("TIMEOUT")||msg.equalsIgnoreCase("CARDTIMEOUT")){
							TIMEOUT_COUNT = TIMEOUT_COUNT+1;
							if(TIMEOUT_COUNT==3){
								reason = 1;
							}
						}
						if(reason==0){
							handleVerify("");
							return;
						}else{
							handleFailed("Please check cable connection!");
							return;
						}
					}

					if (msg.equalsIgnoreCase("CANCEL")) {
						handleFailed("Payment Cancelled!");
						return;
					}

					if (msg.equalsIgnoreCase("CHECKFAIL")) {
						handleFailed("Payment Was Not Success!");
						return;
					}

					// CLOSE and CHECKOK keep whatever the generic branch displayed.
					if ((msg.equalsIgnoreCase("CLOSE"))||msg.equalsIgnoreCase("CHECKOK")  ) {
						return;
					}
					if (msg.equalsIgnoreCase("EXIT")) {
						handleFailed("Payment Cancelled!");
						return;
					}
					if (msg.equalsIgnoreCase("REJECT")) {
						handleFailed("Payment Rejected!");
						return;
					}
					if (msg.equalsIgnoreCase("DEVICEFAIL")) {
						handleNotConnected("Device Not Connected!");
						return;
					}
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			}
			
		});
	}
}

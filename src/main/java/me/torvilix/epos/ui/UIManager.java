/*
 * Static helpers that send UI requests (toast-style messages, progress indicators, dialogs, banner
 * alerts and screen or order refreshes) to the activity held in ePOSApplication.currentActivity.
 * The methods named with UI or InUI, plus askConfirm and showItems, post their work to a Handler
 * on the main looper, so a background thread can call them. The others run on the caller's thread
 * and must already be on the main thread when they touch views. Many wrap the call in a try/catch
 * that prints and swallows the exception, so a null activity fails quietly there. The screen and
 * order helpers act only when the current activity is a ScreenShowActivity.
 */
package me.torvilix.epos.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class UIManager {
	/**
	 * Falls back to the resource id as decimal text when the context is null or the lookup throws,
	 * e.g. id 42 gives "42".
	 */
	public static String getString(int Id) {
		try {
			return ePOSApplication.context.getString(Id);
		} catch (Exception e) {
			return "" + Id;
		}
	}
	public static void showMessage(final String msg, final boolean isActive, final boolean autoClose) {
		try {
			// Runs on the calling thread; a null currentActivity raises a NullPointerException
			// that is caught and printed.
			ePOSApplication.currentActivity.showMessage(msg, isActive, autoClose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showMessageOnUI(final String msg, final boolean isActive, final boolean autoClose) {
		try {
	      // The try/catch only covers building the handler and posting; an exception inside run()
	      // happens later on the main thread and is not caught here.
	      Handler handler = new Handler(Looper.getMainLooper());
	      handler.post(new Runnable(){
	           public void run(){
	        	   // currentActivity is read when the runnable runs, not when it is posted, so a
	        	   // message queued just before an activity switch lands on the newer activity.
	        	   ePOSApplication.currentActivity.showMessage(msg, isActive, autoClose);
	           }
	      });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reports the choice by calling _click with a throwaway View whose tag is "OK" or "CANCEL", so
	 * the listener must read getTag() to tell them apart. With autoDismiss(false) and
	 * cancelable(false), only the two buttons close the dialog, and each dismisses it after the
	 * listener returns.
	 */
	public static void askConfirm(final Context _context,final String _msg, final View.OnClickListener _click) {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					new MaterialDialog.Builder(_context).title("").content(_msg).theme(Theme.LIGHT).autoDismiss(false)
							.positiveText("OK")
							.negativeText("CANCEL")
							.callback(new MaterialDialog.ButtonCallback() {
								
								@Override
								public void onPositive(MaterialDialog dialog) {
									// The view is never attached to a layout; it only carries the
									// tag to the listener.
									View view = new View(_context);
									view.setTag("OK");
									_click.onClick(view);
									dialog.dismiss();
								}
								
								@Override
								public void onNeutral(MaterialDialog dialog) {
								}
								
								@Override
								public void onNegative(MaterialDialog dialog) {
									View view = new View(_context);
									view.setTag("CANCEL");
									_click.onClick(view);
									dialog.dismiss();
								}
							})
							.cancelable(false)
							
							.build().show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	/**
	 * The overloads chain down to the five-argument form, defaulting the context to
	 * currentActivity, the callback to null and _hideClose to false.
	 */
	public static void showItems(String title,List items) {
		showItems(title, items, null);
	}
	public static void showItems(String title,List items,MaterialDialog.ListCallback lc) {
		showItems(ePOSApplication.currentActivity,  title, items, lc, false);
	}
	public static void showItems(Context context, String title,List items,MaterialDialog.ListCallback lc) {
		showItems(context,  title, items, lc, false);
	}
	/**
	 * When _hideClose is true the positive label is an empty string instead of "CLOSE". Because
	 * autoDismiss is off, the positive handler has to dismiss the dialog itself.
	 */
	public static void showItems(final Context _context, final String title,final List items,final MaterialDialog.ListCallback _lc, final boolean _hideClose) {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					new MaterialDialog.Builder(_context)
							.title(title)
							.items(items)
							.itemsCallback(_lc)
							.theme(Theme.DARK)
							.positiveText(_hideClose?"":"CLOSE")						
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								
								@Override
								public void onClick(MaterialDialog dialog, DialogAction which) {									
									dialog.dismiss();
								}
							})
							.autoDismiss(false)
							.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	/**
	 * lastScreenID comes from ePOSApplication; a null or non-ScreenShowActivity activity fails
	 * instanceof, so nothing happens.
	 */
	public static void showLastScreen(){
		Activity caz =  ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			((ScreenShowActivity) caz).showScreen(ePOSApplication.lastScreenID);
		}
		
	}
	/**
	 * Runs on the caller's thread; showProgressInUI is the version that can be called from a
	 * background thread.
	 */
	public static void showProgress() {
		try {
			ePOSApplication.currentActivity.showProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showProgressTextInUI() {
		showProgressTextInUI(null);
	}
	public static void showProgressTextInUI(final String message) {
		try {
			  android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		      handler.post(new Runnable(){
		           public void run(){
		        	   ePOSApplication.currentActivity.showProgressText(message);
		           }
		      });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void showProgressInUI() {
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable(){
				public void run(){
					ePOSApplication.currentActivity.showProgressNew();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void hideProgressInUI() {
		try {
			  Handler handler = new Handler(Looper.getMainLooper());
		      handler.post(new Runnable(){
		           public void run(){
		        	   ePOSApplication.currentActivity.hideProgressNew();
		           }
		      });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Finds an unpaused activity without using currentActivity by reflecting into the framework's
	 * ActivityThread. It gets the instance through currentActivityThread(), reads its private
	 * mActivities map and returns the activity of the first record whose paused flag is false. If
	 * several records are unpaused, the map's iteration order decides which one is returned.
	 */
	public static Activity getActivity(){
		
    		
	    	try {
				Class activityThreadClass = Class.forName("android.app.ActivityThread");
				Object activityThread = activityThreadClass.getMethod("currentActivityThread")
				        .invoke(null);
				Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
				activitiesField.setAccessible(true);
				Map activities = (Map) activitiesField.get(activityThread);
				if (activities == null)
				    return null;
				for (Object activityRecord : activities.values()) {
				    Class activityRecordClass = activityRecord.getClass();
				    Field pausedField = activityRecordClass.getDeclaredField("paused");
				    pausedField.setAccessible(true);
				    // A paused value of false marks the record as not paused, so that record's
				    // activity is the one returned.
				    if (!pausedField.getBoolean(activityRecord)) {
				        Field activityField = activityRecordClass.getDeclaredField("activity");
				        activityField.setAccessible(true);
				        Activity activity = (Activity) activityField.get(activityRecord);
				        return activity;
				    }
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
	    	// Reached when the map has no unpaused record or when any of the caught reflection
	    	// exceptions occurred, for example a missing field.
	    	return null;
		}
	public static void hideProgressTextInUI() {
		try {
			 android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
		      handler.post(new Runnable(){
		           public void run(){
		        	   ePOSApplication.currentActivity.hideProgressText();
		           }
		      });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showProgressNew() {
		try {
			ePOSApplication.currentActivity.showProgressNew();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the activity's screens collection; this is a no-op for any other activity type.
	 */
	public static void resetScreen(){
		Activity caz =  ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			((ScreenShowActivity) caz).screens.clear();
		}
	}
	
	/**
	 * Unlike showProgressNew, this method and hideProgress have no try/catch, so a null
	 * currentActivity throws a NullPointerException back to the caller.
	 */
	public static void hideProgressNew() {
		
		ePOSApplication.currentActivity.hideProgressNew();
		
	}
	
	
	
	public static void hideProgress() {
		ePOSApplication.currentActivity.hideProgress();
		
	}
	/**
	 * Builds and shows the dialog on the calling thread; presses on OK and CANCEL are reported
	 * through onClick, and the back key cannot cancel the dialog.
	 */
	public static void showMessage(Context _context, final String title, final String _message, final MaterialDialog.ButtonCallback onClick){
		new MaterialDialog.Builder(_context)
        .title(title)
        .callback(onClick)
        .content(_message)
        .theme(Theme.DARK)
        .positiveText("OK")
        .cancelable(false)
        .negativeText("CANCEL")
        .show();
	}
	/**
	 * Posts to the main looper, so any thread may call it; the dialog has a single OK button and
	 * cannot be cancelled.
	 */
	public static void showMessageInUI(final Context _context, final String title, final String msg){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				new MaterialDialog.Builder(_context)
						.title(title)
						.content(msg)
						.theme(Theme.DARK)
						.positiveText("OK")
						.cancelable(false)
						.show();
			}
		});
	}
	/**
	 * Same as the two-button showMessage, but with only the OK button.
	 */
	public static void showOKMessage(Context _context, final String title, final String _message, final MaterialDialog.ButtonCallback onClick){
		new MaterialDialog.Builder(_context)
        .title(title)
        .callback(onClick)
        .content(_message)
        .theme(Theme.DARK)
        .positiveText("OK")   
        .cancelable(false)
        .show();
	}
	public static void showScreen(long id) {
		Activity caz =  ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			
			try {
				((ScreenShowActivity) caz).showScreen(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
	}
	/**
	 * No callback is set and the default cancelable setting applies, so this dialog can also be
	 * closed with back or an outside tap.
	 */
	public static void showMessageOnly(Context context,String title, String msg){
		new MaterialDialog.Builder(context)
		.title(title)
		.content(msg)			
		.theme(Theme.DARK)
		.positiveText("OK")
		.show();
	}


	/**
	 * Defaults the banner duration to 5000.
	 */
	public static void alert(String text) {
		alert(text, 5000);

	}
	/**
	 * Throws a plain Exception with no message when the current activity is null or not a
	 * ScreenShowActivity, so callers can put the whole screen action in one try block.
	 */
	public static ScreenShowActivity getSA() throws Exception{
		Activity caz = ePOSApplication.currentActivity;
		if(!(caz instanceof ScreenShowActivity)) throw new Exception();
		return ((ScreenShowActivity) caz);
		
	}
	
	public static void hideProgressIO(final String text) {
		// The activity is read once at call time, and both steps run on that same activity's UI
		// thread even if currentActivity changes. A null activity throws at runOnUiThread.
		final BaseActivity caz = ePOSApplication.currentActivity;
		caz.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				caz.hideProgress();
				prompt(text);
			}
		});
	}
	/**
	 * Shows a blue banner with a done icon for 2000, then calls VibrateUtil.vibrate(400). It is
	 * not posted and has no null check, unlike alert.
	 */
	public static void prompt(String text) {
		Alerter.create(ePOSApplication.currentActivity).setTitle(text).
		setBackgroundColorRes(R.color.material_blue_600).
		setDuration(2000).setIcon(R.drawable.ic_action_done).show();
		
		VibrateUtil.vibrate(400);
	}
	public static void promptUI(final String _message, final int duration) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Alerter.create(ePOSApplication.currentActivity).setTitle(_message).
						setBackgroundColorRes(R.color.material_blue_600).
						setDuration(duration).setIcon(R.drawable.ic_action_done).show();

				VibrateUtil.vibrate(400);
			}
		});
	}

	/**
	 * Red banner with an error icon; when currentActivity is null both the banner and the
	 * vibration are skipped.
	 */
	public static void alert(String text, int duration) {
		Activity caz = ePOSApplication.currentActivity;
		if(caz!=null){
			Alerter.create(caz).setTitle(text).
			setBackgroundColorRes(R.color.material_red_600).
			setDuration(duration).setIcon(R.drawable.ic_error_white_24dp).show();
			VibrateUtil.vibrate(400);
		}
	}
	

	/**
	 * Returns at once; r runs later on the main thread, in order after any earlier posts.
	 */
	public static void runUI(Runnable r) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(r);
		
	}

	public static void alertUI(final String _message, final int duration) {
		alertUI(_message, duration, false);
	}
	/**
	 * infoOnly only switches the background to blue; the error icon stays. The try/catch sits
	 * inside run() because that is where these failures would occur.
	 */
	public static void alertUI(final String _message, final int duration, final boolean infoOnly) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				try{
					Activity caz = ePOSApplication.currentActivity;
					if(caz!=null){
						Alerter.create(caz).setTitle(_message).
								setBackgroundColorRes(infoOnly?R.color.material_blue_600:R.color.material_red_600).
								setDuration(duration).setIcon(R.drawable.ic_error_white_24dp).show();
						VibrateUtil.vibrate(400);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Refreshes the order view only when the current activity is a ScreenShowActivity.
	 */
	public static void updateOrder() {
		Activity caz = ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			Order o = ePOSApplication.getCurrentOrder();
			((ScreenShowActivity)caz).updateOrder();
		}
		
	}

	public static void updateSplitIndex(){
		Activity caz = ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			ScreenShowActivity sa=(ScreenShowActivity)caz;
			// splitA is notified only if it has already been created.
			if(sa.splitA!=null) sa.splitA.notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes the order first, then refreshes the splits only when the current order's id is not
	 * null.
	 */
	public static void updateOrderWithSplits() {
		Activity caz = ePOSApplication.currentActivity;
		if(caz instanceof ScreenShowActivity){
			ScreenShowActivity sa=(ScreenShowActivity)caz;
			sa.updateOrder();
			Order o = ePOSApplication.getCurrentOrder();
			if (o.id != null) {
				sa.updateSplits(o);
			}
		}
	}
	
	
}

/*
 * Handles tender buttons, but only outside HK builds. A press checks that the order can be updated
 * and finds the Media linked to the button. It then passes that media's security level to
 * SecManager and, once cleared, hands the media and current order to the MediaHandler chosen for
 * it. The instance also listens on EventBus and dismisses its change dialog when a drawer-close
 * event belongs to the current order. The "T5" mapping and the subscription both happen in
 * register.
 */
package me.torvilix.epos.function.funcs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.philliphsu.numberpadtimepicker.NumberPadTimePickerDialog;

import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.DrawerCloseEvent;
import me.torvilix.epos.order.media.MediaHandlerManager;
import me.torvilix.epos.order.media.handler.MediaHandler;
import me.torvilix.epos.security.SecListener;
import me.torvilix.epos.ui.DialogUtils;
import me.torvilix.epos.ui.ISetValue;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.activity.ChangeDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaTypeFunction20220920 extends AbstractBaseFunction {
	

	private ChangeDialog changeDialog;

	
	@Override
	public void register(FunctionManager fm) {
		if (!ePOSApplication.isHK()) {
			// Read once per registration into static flags. QUICKCASHAUTOCLOSE is true when the
			// stored text equals "YES" ignoring case, or is missing; CARDINPUTAMT defaults to
			// false.
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(ePOSApplication.context);
			QUICK_CASH_AUTO_CLOSE = "YES"
					.equalsIgnoreCase(settings.getString(
							"QUICKCASHAUTOCLOSE", "YES"));
			CARD_INPUT_AMOUNT = settings.getBoolean("CARDINPUTAMT", false);
			fm.registerFunction("T5", this);
			EventBus.getDefault().register(this);
		}
	}
	
	@Override
	public void execute(Button bInfo, View button) {
		if (!AreaManager.getInstance().checkUpdateOrder())
			return;
		ePOSApplication.getCurrentOrder();
		media = DataSource.getMedia(new Long(bInfo.itemLink));
		if(media==null)
			return;
		// The media is looked up before the security check, so a null media stops here rather
		// than in _execute.
		SecManager.getInstance().checkSecuirtyLevel(media.SecurityLevel, new SecListener() {
			@Override
			public void ok() {
				_execute(bInfo,button);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(DrawerCloseEvent event) {
		// The event's order ID is compared with the current order's ts. isClosing is set before
		// dismiss, so a second event arriving while the dialog closes is ignored.
		if (changeDialog != null && changeDialog.isShowing() && !changeDialog.isClosing.get() && event.getOrderID() != null && ePOSApplication.getCurrentOrder().ts != null && event.getOrderID().longValue() == ePOSApplication.getCurrentOrder().ts.longValue() &&  changeDialog != null && changeDialog.isShowing() && !changeDialog.isClosing.get()) {
			changeDialog.isClosing.set(true);
			changeDialog.dismiss();
		}
	}

	
	private static boolean QUICK_CASH_AUTO_CLOSE = false;
	private static boolean CARD_INPUT_AMOUNT = false;
	private NumberPadTimePickerDialog payDialog, valueDialog;
	private Media media ;
	
	public void _execute(Button bInfo, View button){
		media = DataSource.getMedia(new Long(bInfo.itemLink));
		if(media==null)
			return;
		// The media is published to application-wide fields before any handler runs.
		ePOSApplication.functionID = ePOSApplication.creditCardType = media.ServiceType;
		ePOSApplication.creditCard = media;

		// Media with recordID 10 needs an account number in MediaHandlerManager.SN. While SN is
		// empty, a press only collects it and returns, so the handler runs on a later press.
		if(media.recordID.longValue() == 10L && MediaHandlerManager.SN.length() == 0){
			ePOSApplication.snButton =(android.widget.Button) button;
			DialogUtils.showInputDialog("Scan Or Input F1 Account Number" ,new ISetValue() {
				
				@Override
				public void setValue(String value) {
					MediaHandlerManager.SN = value;
				}
			});
			return;
		}
		MediaHandler handler = MediaHandlerManager.getInstance().getMediaHandler(media);
		// Exceptions from the handler are printed and not rethrown.
		try {
			handler.handleMedia(media, ePOSApplication.getCurrentOrder());
		} catch(Exception ex){
			ex.printStackTrace();
		}

	}
	
}

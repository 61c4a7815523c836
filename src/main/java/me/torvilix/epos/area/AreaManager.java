/*
 * Loads service-area settings from Config rows and applies the selected area to global state. A
 * row belongs to an area when value1 is "area" and value2 is the area's ID, and it gives one
 * key-value pair (value3, value4). A single shared instance is created lazily, and its constructor
 * loads all areas once. setArea makes an area current: it sets the order's area, print flags,
 * service charge, tax and price level, then may refresh the order screen. checkUpdateOrder later
 * uses the current area to block an order that lacks a required bar tab or table. All of this
 * depends on the ORDERTYPECONTROL setting.
 */
package me.torvilix.epos.area;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.Config;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Tax;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.funcs.OpenNewBarTabFunction;
import me.torvilix.epos.hardware.printing.PrintConfig;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.SettingsUtils;

public class AreaManager {

	/**
	 * Holds only the area IDs that have at least one matching Config row; any other ID is simply
	 * absent.
	 */
	private HashMap<Integer, Area> areaMap;
	private static AreaManager instance = null;
	public static boolean ENABLE = true;
	private static int default_area = 0;
	
	public AreaManager(){
		areaMap = new HashMap<Integer, Area>();
		init();
	}
	
	public static AreaManager getInstance(){
		if(instance == null){
			instance = new AreaManager();			
		}
		return instance;
	}
	
	public void init(){
		try {
			ENABLE = SettingsUtils.getValue("ORDERTYPECONTROL", false);
			try{
			// A SCREENAREA value that is not a number falls back to 0, which setDefault_area
			// treats as having no default.
			default_area = Integer.parseInt(SettingsUtils.getString("SCREENAREA", "0"));
			}catch(NumberFormatException n){
				default_area = 0;
			}
			if (ENABLE) {
				// The full list is read once, then scanned again for each area ID, which gives 100
				// passes over it.
				List<Config> all = DAO.getInstance().getDao(Config.class).queryForAll();
				Log.e("BUTTON", "all configs " + all.size());
				// area ids 1..100 are loaded
				for (int i = 1; i < 101; i++) {
					loadArea(i, all);
				}
			}
		} catch (Exception e) {
			Log.e("BUTTON", e.toString());
			e.printStackTrace();
		}
	}
	
	public void setDefault_area(){
		if(default_area > 0){
			// Passes false so the screen is not refreshed, unlike the one-argument setArea.
			setArea(default_area, false);
		}
	}
	
	private void loadArea(int areaId, List<Config> all){
		for (int j = 0; j < all.size(); j++) {
			Config config = all.get(j);
			Log.e("BUTTON", " " + config.value1 + ":" + config.value2);
			if (config.value1 != null && config.value2 != null && config.value1.equals("area")) {
				// The match is on text, so a value2 of "01" does not match area 1.
				if (config.value2.equals("" + areaId)) {
					Area area = null;
					if (areaMap.containsKey(areaId)) {
						area = areaMap.get(areaId);
					} else {
						area = new Area(areaId);
						areaMap.put(areaId, area);
					}
					Log.e("BUTTON", " " + config.value3 + ":" + config.value4);
					// If an area has two rows with the same key, the later row overwrites the
					// earlier one.
					area.configs.put(config.value3, config.value4);
				}
			}
		}
	}
	
	
	public Area getArea(int ID){
		if(areaMap.containsKey(ID)) {
			return areaMap.get(ID);
		}
		return null;
	}
	
	public void setArea(int ID){
		setArea(ID, true);
	}
	
	/**
	 * When the feature is off, the current area is cleared. When the ID is unknown, only a message
	 * is shown and the previous area stays current.
	 */
	public void setArea(int ID, boolean needrefresh){	
		if(!ENABLE) {
			AreaConfig.currentArea = null;
			return;
		}
		Log.e("SSP","set areaid " + ID);
		Area area = areaMap.get(ID);
		if(area == null) {
			UIManager.showMessage("Area " + ID + " Not Found!", true, true);
			return;
		}
		AreaConfig.currentArea = area;
		Order order = ePOSApplication.getCurrentOrder();
		order.areaID = area.ID;
		Iterator<String> itr = area.configs.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			String value = area.configs.get(key);
			if(key.equalsIgnoreCase("print_guest_number")) {
				 // These print flags become true only for the value "1" (in any case); any other
				 // text sets them to false.
				 PrintConfig.PRINT_GUEST_NUMBER = value.equalsIgnoreCase("1");
			}else if(key.equalsIgnoreCase("add_customer_info")) {
			}else if(key.equalsIgnoreCase("name")) {
				UIManager.showMessage("Service Area Set To " + value, false, false);
			}else if(key.equalsIgnoreCase("print_user_name")) {
				PrintConfig.PRINT_USER_NAME = value.equalsIgnoreCase("1");
			}else if(key.equalsIgnoreCase("printer_id")) {
			}else if(key.equalsIgnoreCase("fo_id")) {
			}else if(key.equalsIgnoreCase("print_check_number")) {
				PrintConfig.PRINT_CHECK_NUMBER = value.equalsIgnoreCase("1");
			}else if(key.equalsIgnoreCase("print_table_number")) {
				PrintConfig.PRINT_TABLE_NUMBER = value.equalsIgnoreCase("1");
			}else if(key.equalsIgnoreCase("gratuity")) {
				Log.e("SSP", "gratutiy value " + value);
				Discount discountSc = null;
				try{
					// The value is a Discount ID. A service charge is added only if that discount
					// exists and has ServiceCharge set to true. If the value does not parse, the
					// discount is missing, or it is not a service charge, any service charge on
					// the order is removed.
					discountSc = DataSource.getDiscount(Long.parseLong(value));
				}catch(Exception e){
					e.printStackTrace();
				}
				if(discountSc != null){
					if(discountSc.ServiceCharge != null && discountSc.ServiceCharge){
						order.addSC4Area(discountSc);
					}else{
						order.removeSC();
					}
				}else{
					order.removeSC();
				}
				
				
			}else if(key.equalsIgnoreCase("tax_id")) {
				// Tax 1 is used when the first comma-separated part does not parse. For example,
				// "3,5" selects tax 3.
				int taxId = 1;
				String[] parts = value.split(",");
				try{
					taxId = Integer.parseInt(parts[0]);
				}catch(Exception e){}
				Tax tax = null;
				double rate=  0;
				try{
					tax = (Tax) DAO.getInstance().getDao(Tax.class).queryForId(taxId);
					rate = tax.Rate.doubleValue();
					ePOSApplication.tax = tax;
					ePOSApplication.vat = rate;
				}catch(Exception e){
					e.printStackTrace();
					UIManager.showMessage("Tax " + taxId + " Not Found!", true, true);
				}
				// If the tax lookup fails, a message is shown and vat and ePOSApplication.tax keep
				// their previous values.
			}else if(key.equalsIgnoreCase("price_level")) {
				try{
					// Only the last character is used as the level, so "LEVEL2" gives 2 and "L10"
					// gives 0. An empty value throws here and leaves the level unchanged.
					String l = value.substring(value.length()-1, value.length());
					ePOSApplication.PRICE_LEVEL = Integer.parseInt(l);	
				}catch(Exception e){
					e.printStackTrace();
				}				
			}else if(key.equalsIgnoreCase("floating_clerk_mode")) {
				
			}else if(key.equalsIgnoreCase("take_away_mode")) {
				
			}else if(key.equalsIgnoreCase("force_customer_info")) {
			}else if(key.equalsIgnoreCase("print_tax_breakdown")) {
				
			}else if(key.equalsIgnoreCase("print_detailed_tax_info")) {
				
			}else if(key.equalsIgnoreCase("delivery_mode")) {
				
			}else if(key.equalsIgnoreCase("force_bar_tab_entry")) {
				
			}else if(key.equalsIgnoreCase("print_customer_info")) {
				
			}else if(key.equalsIgnoreCase("print_voids")) {
				
			}else if(key.equalsIgnoreCase("use_table_mode")) {
			}else if(key.equalsIgnoreCase("retail_mode")) {
			}else if(key.equalsIgnoreCase("store_id")) {
				
			}else if(key.equalsIgnoreCase("auto_order_mode")) {
				
			}else if(key.equalsIgnoreCase("print_bar_tab_name")) {
				
			}else if(key.equalsIgnoreCase("force_table_entry")) {
				
			}else if(key.equalsIgnoreCase("print_date")) {
				
			}		
		}
		
		if(needrefresh){
			BaseActivity act = ePOSApplication.currentActivity;
			// The refresh happens only when the current screen is the order screen; on any other
			// activity it is skipped.
			if(act instanceof ScreenShowActivity){
				((ScreenShowActivity)act).updateOrder();
			}
		}
	}
	
	public boolean checkUpdateOrder(){
		// This requires the current activity to be a ScreenShowActivity, because the cast fails
		// otherwise.
		ScreenShowActivity act = ((ScreenShowActivity)ePOSApplication.currentActivity);
		Order o = ePOSApplication.getCurrentOrder();
		if(AreaConfig.currentArea != null){
			// The bar tab is checked first, so if both the tab and the table are missing, only the
			// tab prompt appears and the method returns false.
			if(AreaConfig.currentArea.getBoolean("force_bar_tab_entry")){
				if(o.tabName==null || o.tabName.length() ==0){
					act.showMessage("Please Put it to Tab First!", true, true);
					OpenNewBarTabFunction.showInputBarTabTextDialog();
					return false;
				}
			}
			if(AreaConfig.currentArea.getBoolean("force_table_entry")){
				if(o.tableID==null || o.tableID.length() ==0){
					UIManager.alert("You must select a Table Number", 5000);
					act.showScreen(ePOSApplication.TABLE_SCREEN_ID_ORIGINAL);
					return false;
				}
			}
		}
		return true;
	}
}

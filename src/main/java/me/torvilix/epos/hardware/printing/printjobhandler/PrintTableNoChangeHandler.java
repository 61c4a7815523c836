/*
 * Prints a "Change Table No." notice, with the order id and the old and new table, to each of LP2
 * to LP8 that has an item of the order routed to it and is enabled. The order's items are loaded
 * through the DAO and looked up as PLUs. Top-level items are then grouped by the PLU's
 * printerDevice2 to printerDevice8 flags. The groups only decide which printers receive a notice:
 * each enabled printer gets one notice, and the items themselves are not printed. Errors are
 * printed as stack traces or dropped.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.ToChangeTableNoTicket;
import me.torvilix.epos.utils.SettingsUtils;

public class PrintTableNoChangeHandler extends AbstractPrintHandler {

	/**
	 * This static value is overwritten by every constructor from the PRINTERIDAREASTART setting,
	 * falling back to 48 when it cannot be parsed. It is added to a printer number to form an area
	 * printer id, e.g. printer "3" gives 51.
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	public PrintTableNoChangeHandler(){
		try{
			FIRST_AREA_PRINTER_ID =Integer.parseInt(SettingsUtils.getString("PRINTERIDAREASTART", "48"));
		}catch(Exception ex){
			FIRST_AREA_PRINTER_ID = 48;
		}
	}

	@Override
	public void handle(Object o) {
		printWO((ToChangeTableNoTicket) o);
	}
	
	public void printWO(ToChangeTableNoTicket toTicket){

		try{
			
			HashMap<String, List<Orderitem>> queueList = new HashMap<String, List<Orderitem>>();
			
			// Loads every order item whose "orderid" column equals the ticket's order id.
			List<Orderitem> workingList = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", toTicket.orderID);
			
			for(int i=0 ;i < workingList.size();i++){
				
				Orderitem ot = workingList.get(i);
				PLU plu = DataSource.getItem(ot.itemID);
				
				// Only items with modifierLevel of zero or below and a known PLU are routed, so
				// modifiers and unknown items never trigger a notice.
				if(ot.modifierLevel <= 0 && plu != null){
					
					// Each flag is checked on its own, so one item can be queued for several
					// printers. Device 1 is never checked, so LP1 gets no notice.
					if(plu.printerDevice2 == 1){
						handleQueue(queueList, ot, "2");
					}
					if(plu.printerDevice3 ==1){
						handleQueue(queueList, ot,"3");
					}
					if(plu.printerDevice4 == 1){
						handleQueue(queueList, ot,"4");
					}
					if(plu.printerDevice5 == 1){
						handleQueue(queueList, ot,"5");
					}
					if(plu.printerDevice6 ==1){
						handleQueue(queueList, ot,"6");
					}
					if(plu.printerDevice7 == 1){
						handleQueue(queueList, ot,"7");
					}
					if(plu.printerDevice8 ==1 ){
						handleQueue(queueList, ot,"8");
					}
				}
			}
			//print to printers now
			for(String key : queueList.keySet()){
				// handleQueue only stores lists holding at least one item, so every key reaching
				// here has items. Each printer gets a single notice however many items it has.
				if(queueList.get(key) != null){
					if(isPrinterEnabled(key)){
						List<Orderitem> items = queueList.get(key);
						if(items != null && items.size() >0){
							printWO(toTicket.orderID, toTicket.fromTable, toTicket.toTable, "LP"+key);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Without a current area, a printer counts as enabled unless setting "LP"+key equals "N" in
	 * any case, so a missing setting means enabled. With an area, it is enabled when the area has
	 * no printer_id key, or when printer_id includes key plus FIRST_AREA_PRINTER_ID. Keys are
	 * always "2" to "8", so the parse succeeds.
	 */
	private boolean isPrinterEnabled(String key){
		if(AreaConfig.currentArea == null){
			return !SettingsUtils.getString("LP"+key,"").equalsIgnoreCase("N");
		}else{
			int pid =Integer.parseInt(key)+FIRST_AREA_PRINTER_ID;
			Log.e("PJMM", "checking pid 4 "+AreaConfig.currentArea.ID+" "+key+" "+pid);
			if(!AreaConfig.currentArea.existsKey("printer_id")){
				return true;
			}
			return AreaConfig.currentArea.exists("printer_id", ""+pid);
		}
		
	}
	/**
	 * Creates a printer's list on its first item, then appends later items to it.
	 */
	private void handleQueue(HashMap<String, List<Orderitem>> queueList,Orderitem ot, String printerid){
		if(queueList.get(printerid) == null){
			List<Orderitem> works = new ArrayList<Orderitem>();
			works.add(ot);
			queueList.put(printerid, works);
		}else{
			queueList.get(printerid).add(ot);
		}
	}

	/**
	 * Builds and sends the notice itself. Only the order id and table names are printed, not the
	 * items.
	 */
	private void printWO(long orderid,String fromTable, String toTable, String printname){

		
		try{
			List<byte[]> content = new ArrayList<byte[]>();
			content.add( ESCUtil.boldOn());
			content.add( ESCUtil.alignCenter());
			content.add( "\n".getBytes());
			String name="Change Table No.";
			// GS ! 0x11 selects double width and double height for the rest of the notice.
			content.add(new byte[]{(byte) 0x1d, 0x21,0x11});

			content.add(("*** "+name+" ***\n").getBytes());

			// A 21-dash rule, which fills about 42 normal columns at double width.
			content.add(StringUtil.centerAdjust("-",21,"-").getBytes());
			
			
				content.add((
						"check : "+orderid + "\n").getBytes());
				content.add((
						"from  : "+fromTable + "\n").getBytes());
				content.add((
						"to    : "+toTable + "\n").getBytes());
				content.add(StringUtil.centerAdjust("-",21,"-").getBytes());
				content.add("\n".getBytes());
				content.add("\n".getBytes());
				content.add("\n".getBytes());

			try {
				// Send failures are printed as a stack trace. Failures while building are dropped
				// by the outer catch.
				HardwareManager.getHM(ePOSApplication.context).writeSlowly(content, printname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			
		}
	}
}

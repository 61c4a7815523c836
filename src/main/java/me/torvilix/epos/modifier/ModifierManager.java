/*
 * Manages modifier editing for order lines as a stack of ModState levels. checkMods starts a new
 * stack for the chosen line and then either shows the modifier screen or adds the flagged items
 * and finishes. checkTextMod pushes a nested level for a sub-item that has its own modifiers.
 * buildOI creates items in the top level's scratch order. finishAdd pops a level and merges its
 * new items and voids into the level below. At the bottom level it copies new items into the
 * current order, removes voided lines and clears the stack. Lines marked isFromOrder were already
 * in the order and are kept out of those copies.
 */
package me.torvilix.epos.modifier;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.ModGroup;
import me.torvilix.epos.data.ModItem;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ModActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.utils.BitUtils;
import me.torvilix.epos.utils.MoneyTextWatcher;

public class ModifierManager {
	
	private static ModifierManager instance;
	
	/**
	 * buildOI puts this in front of every item name it builds, and then asks the ModActivity
	 * prefix adapter to reset.
	 */
	public static String prefix = "";
	
	/**
	 * checkMods sets this when the chosen line is not new. In that mode autoAdd adds nothing, and
	 * _addItem clears the parent line's isPrinted flag.
	 */
	public static boolean ADD_MODE = false;
	
	/**
	 * Index 0 holds the line chosen in checkMods, and the last entry is the level being edited.
	 */
	private List<ModState> states = new ArrayList<ModState>();

	public static ModifierManager getInstance(){
		if(instance==null)
			instance = new ModifierManager();
		return instance;
	}
	
	public int getLevel(){
		return states.size();
	}


	
	/**
	 * At the bottom level of a top-level line (modifierLevel 0), lines deeper than level 1 are
	 * hidden. For example, sub-items at level 1 show and their own modifiers at level 2 do not.
	 * Nested levels show every line.
	 */
	public List<Orderitem> buildTree(){
		List<Orderitem> r = new ArrayList<Orderitem>();
		List<Orderitem> ois = getCurrentState().order.orderitems;

		for(int i=0;i<ois.size();i++){
			Orderitem oi = ois.get(i);
			if(states.size()==1&&getCurrentState().oi.modifierLevel==0&&oi.modifierLevel>1)
				continue;
			r.add(oi);
		}

		return r;
	}
	

	
	public void resetState(){
		states.clear();
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the stack is empty, such as after resetState.
	 */
	public ModState getCurrentState(){
		return states.get(states.size()-1);
	}
	
	/**
	 * Flags the line's saved sub-items as isFromOrder before copying them in. The finish steps
	 * then skip them, and deleteOI records them as voids.
	 */
	public void addPreExistSubitems(){
		List<Orderitem> ois = getCurrentState().order.orderitems;
		List<Orderitem> list = getCurrentState().oi.getSubitem();
		for(int i=0;i<list.size();i++){
			Orderitem o = list.get(i);
			o.isFromOrder = true;
		}
		ois.addAll(list);
	}
	

	/**
	 * Casts without checking, so ModActivity must be the current activity.
	 */
	public void showModItem(List<ModItem> items){
		ModActivity ma = (ModActivity)ePOSApplication.currentActivity;
		ma.itemAdapter.setModItem(items);
		ma.itemAdapter.notifyDataSetChanged();
	}
	
	public void resetPrefix(){
		if(ePOSApplication.currentActivity instanceof ModActivity)
			((ModActivity)ePOSApplication.currentActivity).prefixAdapter.resetPrefix();
	}
	
	public void showModUI(){
		if(hasModsToShow())
			ModUI.getInstance().showMod();
	}
	
	/**
	 * Voids hold only lines flagged isFromOrder, which are the lines already in the real order.
	 */
	private void removeOIs(){
		if(getCurrentState().order.orderVoids.size()>0)
			ePOSApplication.getCurrentOrder().orderitems.removeAll(getCurrentState().order.orderVoids);
	}
	
	
	/**
	 * A nested level is popped and merged down, and then the UI is shown again for the line below
	 * it. The bottom level is written to the current order, and then the screen is refreshed or
	 * ModActivity is closed.
	 */
	public void finishAdd(){
		if(states.size()>1){
			ModState lastState = getCurrentState();
			states.remove(states.size()-1);
			addToFirstOrders(getCurrentState(), lastState);
			// The popped level has advanced the index. Copying it down stops the parent level from
			// issuing indices again that are already in use.
			getCurrentState().lastIndex = lastState.lastIndex;
			showModUI();
		}else{
			addToOrders(getCurrentState().order.orderitems);
			removeOIs();
			resetState();
			if(ePOSApplication.currentActivity instanceof ScreenShowActivity )
				((ScreenShowActivity)ePOSApplication.currentActivity).updateOrder();
			else if(ePOSApplication.currentActivity instanceof ModActivity)
				((ModActivity) ePOSApplication.currentActivity).finish();
			
		}
	}
	
	/**
	 * Strips isFromOrder lines from the popped level's list, because the level below already holds
	 * them. The rest of the lines and all voids are then appended. The popped list is changed in
	 * place.
	 */
	private void addToFirstOrders(ModState toState, ModState orderOis){
		List<Orderitem> r = new ArrayList<Orderitem>();
		for(int i=0;i<orderOis.order.orderitems.size();i++){
			Orderitem oi = orderOis.order.orderitems.get(i);
			if(oi.isFromOrder){
				r.add(oi);
			}
		}
		orderOis.order.orderitems.removeAll(r);
		toState.order.orderitems.addAll(orderOis.order.orderitems);
		toState.order.orderVoids.addAll(orderOis.order.orderVoids);
		
	}
	
	/**
	 * Leaves out lines that were already in the order, so only newly built lines are appended to
	 * the current order.
	 */
	private void addToOrders(List<Orderitem> ois){
		List<Orderitem> r = new ArrayList<Orderitem>();
		for(int i=0;i<ois.size();i++){
			Orderitem oi = ois.get(i);
			if(oi.isFromOrder){
				r.add(oi);
			}
		}
		ois.removeAll(r);
		ePOSApplication.getCurrentOrder().orderitems.addAll(ois);
		
	}
	
	public ModGroup getModGroup(Orderitem oi){
		
		return ModBuilder.getInstance().getModGroup(oi.itemID);
	}
	
	/**
	 * True only when the top line's group has at least one Mod.
	 */
	private boolean hasModsToShow(){
		Orderitem oi = getCurrentState().oi;
		ModGroup mg = getModGroup(oi);
		if(oi==null||mg==null||mg.modItems.size()<=0)
			return false;
		return true;
	}


	/**
	 * Returns the first selected position that holds an Orderitem in the order list, and otherwise
	 * ePOSApplication.lastOI. ScreenShowActivity must be the current activity.
	 */
	private Orderitem getSelected() {
		ScreenShowActivity ssa = ((ScreenShowActivity) ePOSApplication.currentActivity);
		for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
			int position = ePOSApplication.selectedPositions.get(i);
			
			Object item = ((OrderListAdapter) ssa.ola).getItem(position);
			if (item instanceof Orderitem) {
				return (Orderitem) item;
			}

		}
		ePOSApplication.getCurrentOrder();
		return ePOSApplication.lastOI;
	}

	

	/**
	 * Pushes a level only when the line's group has Mods. The new level carries on numbering from
	 * the current top level.
	 */
	public void checkTextMod(Orderitem oi){
		ModGroup mg = getModGroup(oi);
		if(mg.modItems.size()>0){
			ModState state = new ModState();
			state.oi = oi;
			state.lastIndex = getCurrentState().lastIndex;
			states.add(state);
			this.addPreExistSubitems();
			showModUI();
		}
	}
	
	/**
	 * A line already in the order is recorded as a void so that finishAdd removes it from the real
	 * order. A new line is simply dropped.
	 */
	public void deleteOI(Orderitem oi){
		if(oi.isFromOrder)
			this.getCurrentState().order.orderVoids.add(oi);
		
		this.getCurrentState().order.orderitems.remove(oi);
		this.updateList();
	}
	
	/**
	 * The child is one modifierLevel deeper than its parent and linked to it by parent_index. A
	 * price above 0 wins. Otherwise the price level is used, and 0 is used if that lookup fails.
	 * Quantity is copied from the top level's line, so a parent with qty 2 gives a modifier with
	 * qty 2. Any exception returns null.
	 */
	public Orderitem buildOI(ModItem item, Orderitem parent, double price){
		try{
		PLU plu = DataSource.getItem(item.itemID);
		
		Orderitem oi = new Orderitem();
		oi.modifierLevel = parent.modifierLevel + 1;
		oi.parent_index = parent.itemIndex;
		// Post-increment: if lastIndex is 5, this item gets index 5 and the state moves to 6.
		oi.itemIndex = new Long(getCurrentState().lastIndex++);
		oi.mod_id = item.modID;
		oi.mod_item_id = item.id;
		oi.itemID = item.itemID;
		
		oi.setVat(plu,ePOSApplication.vat);
		oi.isNewItem = true;
		if(!plu.isDiscountable())
			oi.status = BitUtils.setBit(oi.status, Orderitem.PLU_NOT_DISCOUNTABLE, true);
		
		oi.order = ePOSApplication.getCurrentOrder();
		
		oi.recordTime = new Date();
		oi.employee_id = ePOSApplication.employee.recordID;
		oi.employee_name = ePOSApplication.employee.FirstName;
		
		oi.department_id = plu.department;
		oi.majorgroup_id = plu.majorGroup;
		Department d = DataSource.getDepartment(plu.department);
		oi.majorgroup_name = DataSource.getMajorGroup(plu.majorGroup).groupName;
		oi.department_name = d.departmentDesc;
		oi.name = this.prefix +  plu.itemDesc;
		
		if(price>0){
			oi.price = price;
		}else{
			try{
				oi.price = PriceLevelManager.getInstance().getPrice(plu);
			} catch (Exception e) {
				oi.price = 0d;
			}
		}
		
		oi.qty = getCurrentState().oi.qty;

		oi.updateLineTotal();
		resetPrefix();
		return oi;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins the names of lines at modifierLevel 2, separated by commas.
	 */
	public String getTextMods(List<Orderitem> ois){
		String r = "";
		if(ois.size()>0){
			for(int i=0;i<ois.size();i++){
				Orderitem oi = ois.get(i);
				if(oi.modifierLevel==2){
					r = r + (i==0?"":",") + oi.name;
				}
			}
		}
		return r;
	}
	
	/**
	 * Joins the names of all sub-items with commas, so A and B become "A,B". No sub-items gives
	 * "".
	 */
	public String getTextMods(Orderitem ois){
		List<Orderitem> list = ois.getSubitem();
		String r = "";
		if(list.size()>0){
			for(int i=0;i<list.size();i++){
				Orderitem oi = list.get(i);
				r = r + (i==0?"":",") + oi.name;
			}
		}
		return r;
	}
	
	/**
	 * A null line falls back to the selected line. If there is none, an alert is shown and nothing
	 * changes. The stack is always reset to one level. Further steps run only when isHKNew: a
	 * manual call shows the UI or a no-modifier message, and an automatic call shows the UI when
	 * autoShow is set or otherwise adds the flagged items and finishes at once.
	 */
	public void checkMods(Orderitem oi, boolean manual){

		
		BaseActivity ba = ePOSApplication.currentActivity;
		if(oi==null)
			oi = getSelected();
		if (oi == null) {
			if(ePOSApplication.isHKNew())
				UIManager.alert("请先选择点单");
			else
				UIManager.alert("Please Choose Items");
			return;
		}
		
		ADD_MODE = !oi.isNewItem;
		ModState state = new ModState();
		state.oi = oi;
		// Numbering for new sub-items starts from oi.getLastIndex().
		state.lastIndex = oi.getLastIndex();
		resetState();
		states.add(state);
		if(ePOSApplication.isHKNew()){
			if(manual){
				ModGroup mg = this.getModGroup(oi);
				if(mg.modItems.size()>=1)
					showModUI();
				else if(ePOSApplication.isHK())
					ba.showMessage("沒有選項！", true, true);
				else
					ba.showMessage("No Modifier！", true, true);
			}
			else{
				ModGroup mg = this.getModGroup(oi);
				if(mg.autoShow)
					showModUI();
				else{
					List<ModItem> autoItems = ModBuilder.getInstance().getAutoAdd(state.oi.itemID);
					autoAdd(state.oi, autoItems);
					finishAdd();
				}
			}
		}
		
	}

	/**
	 * OK parses the number and adds the item at that price. If parsing fails, pioAmount is reset
	 * and nothing is added. Cancel adds nothing.
	 */
	private void showInputPriceDialog(final PLU plu, final ModItem modItem ) {


		final BaseActivity ba = ePOSApplication.currentActivity;
		final EditText taskEditText = new EditText(ba);


		taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		taskEditText.setTextSize(30);
		if(ePOSApplication.currency.getDecimal()>0)
			taskEditText.addTextChangedListener(new MoneyTextWatcher(taskEditText));

		FrameLayout container = new FrameLayout(ba);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 50;
		params.rightMargin = 200;
		taskEditText.setLayoutParams(params);
		container.addView(taskEditText);


		FrameLayout container1 = new FrameLayout(ba);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params1.topMargin = 50;
		params1.leftMargin = 50;
		TextView txtTitle = new TextView(ba);
		txtTitle.setTextSize(30);
		txtTitle.setText(UIManager.getString(R.string.MSG_INPUT_PRICE) + plu.itemDesc);
		txtTitle.setLayoutParams(params1);
		container1.addView(txtTitle);


		final AlertDialog dialog = new AlertDialog.Builder(ba)
				.setCustomTitle(container1)
				.setView(container)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						double inputPrice = 0;
						try {
							inputPrice = Double.parseDouble(taskEditText.getText().toString());
							_addItem(modItem, inputPrice);

						} catch (Exception ex) {
							ePOSApplication.pioAmount = 0;
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.create();

		// resize the dialog when the keyboard is shown
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


		// The dialog buttons can only be fetched once the dialog is showing, so their text is
		// enlarged here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPositive.setTextSize(30);
				Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNegative.setTextSize(30);
			}
		});


		dialog.show();

	}


	/**
	 * Open-price items ask for a price. Other items pass 0, which makes buildOI use the price
	 * level, and a typed price of 0 falls back the same way.
	 */
	public void addItem(ModItem item){



		PLU plu = DataSource.getItem(item.itemID);
		if(plu != null && plu.openPrice) {
			// show input price dialog
			showInputPriceDialog(plu, item);
		}else {

			_addItem(item, 0);
		}
	}

	/**
	 * ModActivity must be the current activity. A null from buildOI is not added to the list.
	 */
	public void _addItem(ModItem item, double price){
		ModActivity ma = (ModActivity) ePOSApplication.currentActivity;
		Orderitem oi = buildOI(item, getCurrentState().oi, price);
		if(ADD_MODE)
			getCurrentState().oi.isPrinted = false;
		if(oi!=null){
			getCurrentState().order.orderitems.add(oi);
			if (ma.itemListAdapter != null)
				ma.itemListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds up qty over lines that match both the mod id and the item id. For example, lines with
	 * qty 2 and qty 1 give 3.
	 */
	public int getCount(ModItem item){
		int count = 0;
		List<Orderitem> ois = this.getCurrentState().order.orderitems;
		for(int i=0;i<ois.size();i++){
			Orderitem oi = ois.get(i);
			if (oi.mod_id.longValue() == item.modID.longValue() &&
					oi.mod_item_id.longValue() == item.id) {
				count += oi.qty;
			}
		}
		return count;
	}
	
	

	/**
	 * Matches on the same mod id and item id pair as getCount.
	 */
	private boolean hadAlready(List<Orderitem> ois, ModItem item){
		for(int i=0;i<ois.size();i++){
			Orderitem oi = ois.get(i);
			if (oi.mod_id.longValue() == item.modID.longValue() &&
					oi.mod_item_id.longValue() == item.id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Refreshes both adapters only when ModActivity is showing.
	 */
	private void updateList(){
		BaseActivity ba = ePOSApplication.currentActivity;
		if(ba instanceof ModActivity){
			ModActivity ma = (ModActivity)ba;
			ma.itemListAdapter.notifyDataSetChanged();
			ma.itemAdapter.notifyDataSetChanged();

		}
	}	
	
	/**
	 * Skips items the line already holds in its saved sub-items. A null from buildOI is not
	 * added to the list.
	 */
	public void autoAdd(Orderitem oi, List<ModItem> autoItems){
		// Items are never added automatically to a line that was already in the order.
		if(ADD_MODE){
			return;
		}
		
		ePOSApplication.getCurrentOrder();

		for(int i=0;i<autoItems.size();i++){
			ModItem item = autoItems.get(i);
			if(this.hadAlready(oi.getSubitem(), item)){
				continue;
			}
			
			Orderitem subOI = buildOI(item, oi, 0);
			if(subOI!=null)
				getCurrentState().order.orderitems.add(subOI);
		}
		// Refreshes ModActivity's lists, if it is showing, after the scratch order changes.
		updateList();
	}
}

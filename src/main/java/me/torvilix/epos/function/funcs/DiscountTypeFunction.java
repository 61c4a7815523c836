/*
 * Applies a configured discount or service charge, registered under the key "T4", to the current
 * order after a security check. execute looks up the Discount named by the button's itemLink; once
 * SecManager calls ok, _execute checks the keypad value in ePOSApplication.qty and the order
 * balance. It then sends item discounts to discountItem and order-level ones to discOrder, first
 * through a remark dialog when RecipientID is true. discountItem writes discount fields onto the
 * selected order lines and their child items, while discOrder appends an OrderFinancial row whose
 * percent total comes from getTotal. Amounts carry a sign of -1, or +1 on refund orders.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.security.SecListener;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.utils.BitUtils;

public class DiscountTypeFunction extends AbstractBaseFunction {
	
	private boolean TAX_CONTROL = true;
	public void register(FunctionManager fm){
		fm.registerFunction("T4", this);
	}

	/**
	 * The discount is fetched here only for its SecurityLevel; _execute runs only inside the ok()
	 * callback and fetches the discount again by the same itemLink.
	 */
	public void execute(final Button bInfo, final View v) {
		Discount d = DataSource.getDiscount(new Long(bInfo.itemLink));
		SecManager.getInstance().checkSecuirtyLevel(d.SecurityLevel, new SecListener() {
			@Override
			public void ok() {	
				_execute(bInfo, v);
			}
		});
		
	}

	public void _execute(Button bInfo, View v) {
		final Discount disc = DataSource.getDiscount(new Long(
				bInfo.itemLink));
		// A discount whose Amount is null or 0 is open and takes its value from the keypad entry
		// in ePOSApplication.qty, so an empty entry stops here with an alert.
		if ((disc == null || disc.Amount == null || disc.Amount == 0)
				&& ePOSApplication.qty.length() == 0) {
			UIManager.alert("Please Input Value First!", 5000);
			return;
		}
		Order o = ePOSApplication.getCurrentOrder();
		// Refund orders skip the balance check, so they can still take a discount when the balance
		// is zero or negative.
		if(o.getBalance() <= 0 && !o.is_refund){
			UIManager.alert("Total Is Zero Already!");
			return;
		}

		ePOSApplication.authorized = false;
		if (disc.ItemDiscount) {
			// RecipientID is a nullable Boolean; when true, the typed remark is passed on as the
			// remark argument, otherwise the remark is null.
			if (disc.RecipientID!=null && disc.RecipientID) {
				showInputRemarkDialog(disc, true);
			}else{
				discountItem(disc, null);
			}
			
		} else {
			// Order-level only: a discount flagged ResetTotalizer is refused once the order holds
			// a financial row carrying its recordID.
			if(hasResetTotalizer(o, disc)){
				UIManager.alertUI("This discount can only be applied once per transaction", 5000);
				
				return;
			}
			// For an open percent, a keyed value above 100 is refused unless the discount is a
			// service charge; for example, 150 is rejected as a discount but passes as a charge.
			if (disc.Percent && (disc.Amount==null || disc.Amount==0.0)) {

				double value = Double.parseDouble(ePOSApplication.qty);
				if(!disc.ServiceCharge && value>100){
					UIManager.alert("Discount Percent Too Large!");
					return;
				}
			}
			if (disc.RecipientID!=null && disc.RecipientID) {
				showInputRemarkDialog(disc, false);
			}else{
				discOrder(disc, null);
			}
			
		}

	}

	/**
	 * Builds a dialog with a 30sp text field and a title, each inset 50 px. OK passes the typed
	 * text to discountItem or discOrder, depending on _forItem; Cancel closes the dialog without
	 * applying anything.
	 */
	private void showInputRemarkDialog(final Discount disc, final boolean _forItem){
		BaseActivity activity = (BaseActivity)ePOSApplication.currentActivity;
		final EditText taskEditText = new EditText(activity);
		taskEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		taskEditText.setTextSize(30.0f);
		ViewGroup rl = new FrameLayout(activity);
		FrameLayout.LayoutParams rp= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rp.leftMargin=50;
		taskEditText.setLayoutParams(rp);
		rl.addView(taskEditText);

		ViewGroup gruplay1 = new FrameLayout(activity);
		FrameLayout.LayoutParams rp1= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rp1.topMargin=50;
		rp1.leftMargin=50;
		TextView tv  =new TextView(activity);
		
		tv.setTextSize(30f);
		tv.setText(UIManager.getString(R.string.input_remark));
		tv.setLayoutParams(rp1);
		gruplay1.addView(tv);
		final AlertDialog dlg = new AlertDialog.Builder(activity)
				.setCustomTitle(gruplay1)
				.setView(rl)
				.setPositiveButton(UIManager.getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if(_forItem){
									discountItem(disc, taskEditText.getText().toString());
								}else{
									discOrder(disc, taskEditText.getText().toString());
								}
							}
						})
				.setNegativeButton(UIManager.getString(R.string.CANCEL), null).create();
		// Resizes the dialog window for the soft keyboard so the text field stays in view.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.setOnShowListener( new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface arg0) {
		       // The dialog buttons exist only once it is shown, so their text size is set in the
		       // show listener rather than after create.
		       dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30f);
		       dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30f);
		     }
		});
		taskEditText.requestFocus();
		dlg.show();
	}
	/**
	 * Maps each entry of ePOSApplication.selectedPositions through the ScreenShowActivity list
	 * adapter, skips rows that are not an Orderitem, and writes the discount onto each remaining
	 * line. Any exception is caught and printed, which also skips the selection reset and order
	 * refresh at the end.
	 */
	public void discountItem(final Discount disc, String remark) {
		List<Orderitem> empty = new ArrayList<Orderitem>(0);
		try {
			// On a normal order, discount amounts are negative; on a refund order the multiplier
			// is +1.
			int sign = -1;
			Order order = ePOSApplication.getCurrentOrder();
			if (order.is_refund)
				sign = 1;
			ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
			for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
				int pos = ePOSApplication.selectedPositions.get(i);

				Object item = ((OrderListAdapter) activity.ola).getItem(pos);
				if (!(item instanceof Orderitem))
					continue;
				Orderitem oi = (Orderitem) item;

				// Lines earlier in the selection keep the discount already written to them.
				if (BitUtils.getBit(oi.status, Orderitem.PLU_NOT_DISCOUNTABLE)) {
					
					UIManager.alert(oi.name + " Not Discountable!");
					
					// a non-discountable item stops the remaining selection
					break;
				}
				Log.e("DISCDISC", "oi qty "+oi.qty+": size"+oi.items.size());
				oi.discID = disc.recordID;
				oi.discName = disc.Name;
				// discValue keeps the configured Amount, which is null or 0 for an open discount;
				// the computed value goes into discAmount.
				oi.discValue = disc.Amount;
				if(remark!=null && remark.length()>0){
					oi.remark = remark;
				}
				List<Orderitem> items = oi.items;
				if (disc.Percent) {
					double amount = 0L;
					if(disc.Amount==null || disc.Amount==0.0){
						try {
							// Integer.parseInt means a decimal entry such as "12.5" throws here.
							// The catch then falls back to disc.Amount, which is 0 or unset on this path.
							int precision = Integer.parseInt(ePOSApplication.qty);

							// Example: qty 2, price 5.0, keyed 10, normal order: 2 × 5.0 × 10 /
							// 100 × -1 = -1.0, which is then passed to BeeScale.getValue.
							amount = oi.qty * oi.price
									* precision/100  * sign;
							oi.discAmount = BeeScale.getValue(amount);
							// From the callers in this class, ItemDiscount is true here, so the
							// keyed percent is appended to the name, e.g. "Staff 10%".
							if(disc.ItemDiscount){
								oi.discName = disc.Name + " "+precision+"%";
								
							}else{
								oi.discName = disc.Name;
							}
							// Each child item gets its own discount from its own qty and price,
							// and its line total is updated before the parent's at the end of the
							// iteration.
							if (items.size() > 0) {
								
								for (int j = 0; j < items.size(); j++) {
									Orderitem ooi = items.get(j);
									ooi.discID = disc.recordID;
									if(disc.ItemDiscount){
										ooi.discName = disc.Name + " "+precision+"%";
										
									}else{
										ooi.discName = disc.Name;
									}
									
									ooi.discAmount = BeeScale.getValue(ooi.qty * ooi.price
											* precision / 100 * sign);
									ooi.updateLineTotal();
								}
							}
						} catch (Exception e) {
							
							oi.discAmount = BeeScale.getValue(oi.qty * oi.price
									* disc.Amount / 100 * sign);

						}
					}else{
						// With a fixed percent, Amount is the rate. For example, qty 1, price 20.0
						// and Amount 15 give 1 × 20.0 × 15 / 100 × -1 = -3.0, and child names get
						// no percent suffix.
						amount = oi.qty * oi.price * disc.Amount/100  * sign;
						oi.discAmount = BeeScale.getValue(amount);
						if (items.size() > 0) {
							for (int j = 0; j < items.size(); j++) {
								Orderitem ooi = items.get(j);
								ooi.discID = disc.recordID;
								ooi.discName = disc.Name;
								
								ooi.discAmount = BeeScale.getValue(ooi.qty * ooi.price
										* disc.Amount / 100 * sign);

								ooi.updateLineTotal();
							}
						}
					}
				} else {
						// A non-percent discount always takes Amount as a negative value,
						// independent of sign and quantity, and leaves child items untouched.
						oi.discAmount = BeeScale.getValue(disc.Amount*-1);
				}
				
				// When HALO is positive, it caps the size of a negative discount: for example,
				// -12.0 with HALO 10 becomes -10.0, while positive refund-signed amounts pass
				// unchanged.
				if (disc.HALO > 0 && oi.discAmount < disc.HALO * -1)
					oi.discAmount = disc.HALO * -1;
				
					oi.updateLineTotal();
			}
			// The selection and last-item references are reset only after every line has been
			// handled, and then the order view is refreshed.
			ePOSApplication.selectedPositions.clear();
			ePOSApplication.lastOI = null;
			ePOSApplication.modifierCallingOI.clear();
		
			UIManager.updateOrder();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the table number 1–8 when exactly one TaxTable flag is set, otherwise 0; only
	 * TaxTable3 gives 3, while TaxTable2 and TaxTable5 together give 0. A result of 0 makes
	 * getTotal use the whole subtotal.
	 */
	private long getMJControl(Discount disc){
		
		long mginfo = 0;
		int cnt = 0;
		if(disc.TaxTable1){
			cnt++;
			mginfo = 1;
		}
		if(disc.TaxTable2){
			cnt++;
			mginfo = 2;
		}
		if(disc.TaxTable3){
			cnt++;
			mginfo = 3;
		}
		if(disc.TaxTable4){
			cnt++;
			mginfo = 4;
		}
		if(disc.TaxTable5){
			cnt++;
			mginfo = 5;
		}
		if(disc.TaxTable6){
			cnt++;
			mginfo = 6;
		}
		if(disc.TaxTable7){
			cnt++;
			mginfo = 7;
		}
		if(disc.TaxTable8){
			cnt++;
			mginfo = 8;
		}
		
		Log.e("DISCDISC", "cnt "+cnt+" mjg "+mginfo);
		if(cnt == 1){
			return mginfo;
		}else{
			return 0;
		}
		
	}
	
	/**
	 * Returns false for a null discount or when ResetTotalizer is not true. Otherwise it returns
	 * true if any OrderFinancial has this discount's recordID as payID, which is what discOrder
	 * sets on each row it adds.
	 */
	public boolean hasResetTotalizer(Order order, Discount disc){
		if(disc==null || disc.ResetTotalizer==null || !disc.ResetTotalizer){
			return false;
		}
		for(int i = 0; i<order.orderFinancials.size(); i++){
			if(order.orderFinancials.get(i).payID==disc.recordID){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the department flag for table number mjtable; any other value, including 0, gives
	 * false.
	 */
	private boolean match(Department d, long mjtable ){
		if(mjtable == 1){
			return d.TaxTable1;
		}
		if(mjtable == 2){
			return d.TaxTable2;
		}
		if(mjtable == 3){
			return d.TaxTable3;
		}
		if(mjtable == 4){
			return d.TaxTable4;
		}
		if(mjtable == 5){
			return d.TaxTable5;
		}
		if(mjtable == 6){
			return d.TaxTable6;
		}
		if(mjtable == 7){
			return d.TaxTable7;
		}
		if(mjtable == 8){
			return d.TaxTable8;
		}
		return false;
	}
	
	/**
	 * Uses the discount's configured Amount as the percent rate.
	 */
	public double getTotal(Order order, Discount disc, int sign){
		return getTotal(order, disc, sign, disc.Amount);
	}

	private double getTotal(Order order, Discount disc, int sign, double rate){
		
		long mjtable = getMJControl(disc);
		
		double total = 0;
		
		if(mjtable == 0){
			total = order.getSubTotal() * rate /100 * sign;
			total = BeeScale.getValue(total);
		}else{
			List<Orderitem> ois = order.orderitems;
			double allper = 0;
			for(int i=0; i <ois.size(); i++){
				Orderitem oi = ois.get(i);
				Department d = DataSource.getDepartment(oi.department_id);
				if(match(d, mjtable)){
					allper += oi.linetotal;
				}
			}
			total = allper*rate/100;
			total = BeeScale.getValue(total);
			if(!disc.ServiceCharge && disc.HALO>0 && total>disc.HALO) total = disc.HALO;
			total = total * sign ;
		}
		
		Log.e("WEI", "discount  "+disc.Name+" "+sign+" why "+total);

		return total;
	}
	
	/**
	 * Builds one OrderFinancial row, stamping it with the current employee and, when getAuthorized
	 * returns someone, that person in the void_by fields; otherwise the void_by fields repeat the
	 * employee.
	 */
	public void discOrder(Discount disc, String remark) {
		Order order = ePOSApplication.getCurrentOrder();
		
		int sign = -1;
		if (order.is_refund)
			sign = 1;
		OrderFinancial fi = new OrderFinancial();
		fi.name = disc.Name;
		fi.payID = disc.recordID;
		fi.isPercent = disc.Percent;
		fi.reportGroup = disc.recordID;
		// If reading the employee fields throws, the exception is printed and the row is still
		// built and added without them.
		try {
			fi.employee_id = ePOSApplication.employee.recordID;
			fi.employee_name = ePOSApplication.employee.FirstName + " "
					+ ePOSApplication.employee.LastName;
			if(getAuthorized()!=null){
				fi.void_by_id = getAuthorized().recordID;
				fi.void_by_name = getAuthorized().FirstName + " "
						+ getAuthorized().LastName;
			}else{
				fi.void_by_id = fi.employee_id;
				fi.void_by_name = fi.employee_name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(remark!=null && remark.length()>0){
			fi.sn = remark;
		}
		// Flips the sign, making a service charge +1 on a normal order and -1 on a refund, unless
		// VerifyRecipientID is true.
		if (disc.ServiceCharge!=null && disc.ServiceCharge) {
			if(disc.VerifyRecipientID==null || !disc.VerifyRecipientID){
				sign = sign * -1;
			}
			fi.type = OrderFinancial.FINANCIAL_SERVICE_CHARGE;
		}
		
		Log.e("WEI", "discount  "+disc.Name+" "+sign);
		
		if (disc.Percent) {
			// For an open percent, the keyed value is parsed as a double, so 12.5 is accepted
			// here, whereas discountItem's whole-number parse throws on it.
			double precision = disc.Amount==null ? 0 : disc.Amount;
			if(disc.Amount==null || disc.Amount==0.0){
			precision = Double.parseDouble(ePOSApplication.qty);
			
				if(!disc.ServiceCharge && precision>100){
					UIManager.alert("Discount Too Large!");
					return;
				}
			}
			fi.value = precision;
			// Since precision is a double, a fixed rate of 10 shows as "Name 10.0%".
			fi.name = fi.name+" "+precision+"%";
			// getTotal works from precision, so an open percent uses the keyed rate.
			fi.total = getTotal(order, disc, sign, precision);
			
		} else {
			// The open amount is keyed in minor units and scaled by the currency's decimal places,
			// so "250" with 2 decimals gives 2.5. An amount above the balance clears the entry and
			// is refused, unless the discount is a service charge.
			if(disc.Amount==null || disc.Amount==0){
				int decimal = ePOSApplication.currency.getDecimal();
				double qty = Double.parseDouble(ePOSApplication.qty) / Math.pow(10,decimal);
				if(!disc.ServiceCharge && Math.abs(qty)>Math.abs(order.getBalance())){
					ePOSApplication.qty = "";
					UIManager.alert("Discount Too Large!");
					return;
				}
				fi.total = BeeScale.getValue(qty * sign);
			}else{
				// A fixed amount whose magnitude is larger than the balance is cut to the balance:
				// Amount 10.0 on a balance of 6.0 with sign -1 gives -6.0.
				if(Math.abs(disc.Amount)>Math.abs(order.getBalance())){
					fi.total = BeeScale.getValue(order.getBalance() * sign);
				}else{
					fi.total = BeeScale.getValue(disc.Amount * sign);
				}
				
			}
		}

		// Each early return above leaves the order unchanged; the row is added only after every
		// check has passed.
		order.orderFinancials.add(fi);
		UIManager.updateOrder();
	}
}

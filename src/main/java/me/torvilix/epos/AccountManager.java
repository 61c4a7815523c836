/*
 * Links a customer account to the current order, either charging the order to the account or
 * applying the discount tied to it. showSearch opens the account search screen and may store a
 * charge media in a static field; an account then reaches setAccount, directly or through
 * checkAccount's lookup by account number. With a stored media, setAccount adds a charge tender
 * for the balance, then queues an invoice print and saves the order. Without one, it reads the
 * account's State as a discount record ID and replaces any earlier account discount on the order.
 * Every method works on ePOSApplication's current order.
 */
package me.torvilix.epos;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.Discount;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.SearchAccountActivity;
import me.torvilix.epos.utils.BitUtils;

public class AccountManager {
   /**
    * Static, yet reassigned from the ACCSEARCH setting (default true) each time an instance is
    * constructed.
    */
   public static boolean ALLOW_SEARCH = true;
   private static Media chargeMedia;
   private static AccountManager instance;
   
   public AccountManager(){
      ALLOW_SEARCH = SettingUtils.getInstance().getSetting("ACCSEARCH", true);
   }
   
   /**
    * Lazy singleton with no synchronization; the public constructor still lets other code build
    * extra instances.
    */
   public static AccountManager getInstance(){
      if(instance == null){
	 instance = new AccountManager();
      }
      return instance;
   }
   
   /**
    * A null mediaInfo leaves any stored charge media in place, so an earlier charge request stays
    * pending.
    */
   public void showSearch(Media mediaInfo){
      if(mediaInfo != null){
	 chargeMedia = mediaInfo;
      }
      Context activity = ePOSApplication.currentActivity;
      Intent next = new Intent(activity, SearchAccountActivity.class);
      activity.startActivity(next);
   }

   /**
    * Matches items by discount record ID, clears their discount fields and recomputes each line
    * total.
    */
   private void removeItemDiscount(Discount discount){
      Order order = ePOSApplication.getCurrentOrder();
      List<Orderitem> items = order.orderitems;
      for(int i=0;i<items.size();i++){
	 Orderitem item = items.get(i);
	 if(item.discID == discount.recordID.longValue()){
	    item.discID = 0L;
	    item.discAmount = 0.0;
	    item.discName = "";
	    item.updateLineTotal();
	 }
      }
   }
   
   private void removeDiscount(){
      Order order = ePOSApplication.getCurrentOrder();
      List<OrderFinancial> allFinancials = order.orderFinancials;
      if(allFinancials == null){
	 return;
      }
      OrderFinancial toRemove = null;
      long itemDisc = OrderFinancial.FINANCIAL_ACCOUNT;
      
      // Stops at the first financial of account type; addOrderDiscount calls this before adding,
      // which keeps at most one per order.
      for(int i=0;i< allFinancials.size();i++){
	 OrderFinancial aOf = allFinancials.get(i);
	 if(aOf.type.longValue() == itemDisc){
	    toRemove = aOf;
	    break;
	 }
      }
      if(toRemove != null){
	 order.orderFinancials.remove(toRemove);
	 // already saved financials are kept as voids
	 if(toRemove.id != null){
	    order.orderFinancialVoids.add(toRemove);
	 }
      }
   }
   
   /**
    * If several accounts share the number, the first result is used; lookup exceptions are only
    * logged, with no alert.
    */
   public void checkAccount(String code){
      List results = null;
      try {
	 results = DAO.getInstance().getDao(Account.class).queryForEq("AccountNumber", code);
	 if(results != null && results.size() > 0){
	    setAccount((Account) results.get(0));
	 }else{
	    UIManager.alert("Account not found!", 5000);
	 }
      } catch (Exception e) {
	 Log.e("CHG", "find by error " + e.getMessage());
      }
   }
   
   public void setAccount(Account ac){
      try{
	 Order order = ePOSApplication.getCurrentOrder();
	 order.setStatusBit(Order.STATUS_CHARGE_ACCOUNT, true);
	 // Packs four fields with commas, e.g. record 7, number A100, name Smith, State 3 gives
	 // "7,A100,Smith,3".
	 order.vipID = ac.recordID + "," + ac.AccountNumber + "," + ac.Name + "," + ac.State;
	 if(chargeMedia != null){
	    addChargeMedia(ac);
	    // addChargeMedia nulls chargeMedia only as its last step, so a leftover value means an
	    // exception stopped it before the tender was finished.
	    if(chargeMedia != null){
	       // addChargeMedia clears the media only when the tender was added
	       chargeMedia = null;
	       UIManager.alert("Charge failed!", 5000);
	       UIManager.updateOrder();
	       return;
	    }
	    closeAndSave();
	 }else{
	    try{
	       // State must parse as a Long; otherwise the exception is logged below and the order
	       // display is still refreshed.
	       Discount disc = (Discount) DAO.getInstance().getDao(Discount.class).queryForId(Long.valueOf(ac.State));
	       if(disc != null){
		  Log.e("CHG", "disc is " + disc.Name +" " + disc.Amount);
		  addOrderDiscount(disc, ac);
	       }
	    }catch(Exception e){
	       Log.e("CHG", "error " + e.getMessage());
	    }
	    UIManager.updateOrder();
	 }
      }catch(Exception ee){
	 Log.e("CHG", "error " + ee.getMessage());
	 ee.printStackTrace();
      }
   }
   
   public void closeAndSave(){
      try{
	 Order order = ePOSApplication.getCurrentOrder();
	 //print job;
	 ToPrint toPrint = ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE);
	 // The invoice job is queued before the save task starts.
	 HardwareManager.getHM(ePOSApplication.context).addJob(toPrint);
	 SaveOrderTask sot = new SaveOrderTask(order, ePOSApplication.employee, true);
	 sot.execute();
	 
      }catch(Exception ee){
	 Log.e("W-BO", "close and save error " + ee.getMessage());
      }
   }
   
   public void addChargeMedia(Account ac){
      try{
	 Order order = ePOSApplication.getCurrentOrder();
	 // Despite the variable name, this builds a tender, flagged as charge by setting the
	 // TYPE_CHARGE bit on the tender's initial type.
	 OrderTender discOrderFinancial = new OrderTender();
	 discOrderFinancial.payID = chargeMedia.recordID;
	 discOrderFinancial.reportGroup = chargeMedia.recordID;
	 discOrderFinancial.value = 0.0;
	 discOrderFinancial.name = chargeMedia.Name;
	 discOrderFinancial.isTender = true;
	 discOrderFinancial.isPercent = false;
	 discOrderFinancial.orderTime = new Date();
	 discOrderFinancial.termID = ePOSApplication.termID;
	 discOrderFinancial.type  = BitUtils.setBit(discOrderFinancial.type.longValue(), OrderTender.TYPE_CHARGE);
	 discOrderFinancial.order = order;
	 discOrderFinancial.sn = ac.AccountNumber;
	 if (order.orderTenders == null) {
	    order.orderTenders = new ArrayList<OrderTender>();
	 }
	 // The balance is read before the tender joins the list, so this tender is not counted against
	 // itself; a balance of 25.50 gives a total of 25.50.
	 discOrderFinancial.total = order.getBalance();
	 order.orderTenders.add(discOrderFinancial);
	 discOrderFinancial.employee_id = ePOSApplication.employee.recordID;
	 discOrderFinancial.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
	 discOrderFinancial.orderTime = new Date();
	 chargeMedia = null;
      }catch(Exception ee){
	 Log.e("CHG", "add discount error " + ee.getMessage());
      }
      
      Log.e("CHG", "discunt added");
   }
   
   /**
    * Same as addOrderDiscount except that sn holds only the account number, without the name.
    */
   public void addOIDisc22(Discount discount, Account ac){
      try{
	 removeDiscount();
	 Order order = ePOSApplication.getCurrentOrder();
	 OrderFinancial discOrderFinancial = new OrderFinancial();
	 discOrderFinancial.payID = discount.recordID;
	 discOrderFinancial.reportGroup = discount.recordID;
	 discOrderFinancial.value = discount.Amount;
	 discOrderFinancial.name = discount.Name;
	 discOrderFinancial.isTender = false;
	 discOrderFinancial.isPercent = true;
	 discOrderFinancial.orderTime = new Date();
	 discOrderFinancial.termID = ePOSApplication.termID;
	 discOrderFinancial.type  = OrderFinancial.FINANCIAL_ACCOUNT;
	 discOrderFinancial.order = order;
	 discOrderFinancial.sn = ac.AccountNumber;
	 if (order.orderFinancials == null) {
	    order.orderFinancials = new ArrayList<OrderFinancial>();
	 }
	 discOrderFinancial.total = 0.0;
	 order.orderFinancials.add(discOrderFinancial);
	 discOrderFinancial.employee_id = ePOSApplication.employee.recordID;
	 discOrderFinancial.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
	 discOrderFinancial.orderTime = new Date();
      }catch(Exception ee){
	 Log.e("CHG", "add discount error " + ee.getMessage());
      }
      
      Log.e("CHG", "discunt added");
      
   }
   
   public void addOrderDiscount(Discount discount, Account ac) {
      try{
	 // Replacing rather than adding means choosing a second account drops the first account's
	 // discount; already saved ones are kept as voids.
	 removeDiscount();
	 Order order = ePOSApplication.getCurrentOrder();
	 OrderFinancial discOrderFinancial = new OrderFinancial();
	 discOrderFinancial.payID = discount.recordID;
	 discOrderFinancial.reportGroup = discount.recordID;
	 discOrderFinancial.value = discount.Amount;
	 discOrderFinancial.name = discount.Name;
	 discOrderFinancial.isTender = false;
	 discOrderFinancial.isPercent = true;
	 discOrderFinancial.orderTime = new Date();
	 discOrderFinancial.termID = ePOSApplication.termID;
	 discOrderFinancial.type  = OrderFinancial.FINANCIAL_ACCOUNT;
	 discOrderFinancial.order = order;
	 discOrderFinancial.sn = ac.AccountNumber + " " + ac.Name;
	 if (order.orderFinancials == null) {
	    order.orderFinancials = new ArrayList<OrderFinancial>();
	 }
	 // Only the rate is stored here; total starts at 0.0 and nothing in this method computes the
	 // discounted sum.
	 discOrderFinancial.total = 0.0;
	 order.orderFinancials.add(discOrderFinancial);
	 discOrderFinancial.employee_id = ePOSApplication.employee.recordID;
	 discOrderFinancial.employee_name = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
	 discOrderFinancial.orderTime = new Date();
      }catch(Exception ee){
	 Log.e("CHG", "add discount error " + ee.getMessage());
      }
      
      // Logged even when the try block failed, so this line alone does not show success.
      Log.e("CHG", "discunt added");
   }
   
}

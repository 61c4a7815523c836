/*
 * Keeps the point-of-sale order in step with its storage. It covers adding items (with modifiers,
 * meal sets and the refund and exchange modes), voiding items and payments into void logs,
 * splitting orders by item or by guest, and finding, creating and loading open orders for tables.
 * Most methods act on the shared current order from ePOSApplication. A terminal flagged IS_SERVER
 * writes through DBService and the local ORMLite DAO, while other terminals send string commands
 * through WSClient. Order lines form a tree: each child's parent_index holds its parent's
 * itemIndex, and splits and voids walk that tree.
 */
package me.torvilix.epos;

import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.RecallTableTask;
import me.torvilix.epos.function.funcs.ExchangeitemFunction;
import me.torvilix.epos.function.funcs.RecallCheckFunction;
import me.torvilix.epos.function.funcs.SetRefundModeFunction;
import me.torvilix.epos.hardware.scale.ScaleOIEvent;
import me.torvilix.epos.modifier.ModifierManager;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.LoginInfo;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.socketio.data.OrderStatus;
import me.torvilix.epos.socketio.data.TableInfo;
import me.torvilix.epos.socketio.data.UpdateOrderInfo;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.tablegroup.TableGroupManager;
import me.torvilix.epos.ui.SecManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.BitUtils;

import org.greenrobot.eventbus.EventBus;
import org.jgroups.util.Triple;

public class OrderManager {
	/**
	 * Created lazily by getInstance; every caller then shares this one instance and its cache.
	 */
	private static OrderManager instance;
	/**
	 * Field filter reused by getLocalOrder, which clears and refills it on each call to tell
	 * tenders from other financials.
	 */
	private static final HashMap<String, Object> payMap = new HashMap<>();
	/**
	 * Screen shown by showOrderScreen on handheld terminals; zero or less means no screen is
	 * shown.
	 */
	public static long ORDER_SCREEN_ID=0;

	public static int closed_order_type=2;
	/**
	 * Loaded from the NEEDGUESTCOUNT setting when the instance is built; createOrder marks new
	 * orders as having their guest count already set when this is false.
	 */
	public static boolean NEED_GUEST_COUNT=true;

	/**
	 * Cache of getRatio results keyed by "total@count", holding at most ten arrays; callers get
	 * the cached array itself, so its elements must not be changed.
	 */
	private final LruCache<String, BigDecimal[]> ratioMaps;

	public OrderManager(){
		ratioMaps = new LruCache<>(10);
		OrderManager.NEED_GUEST_COUNT = SettingUtils.getInstance().getSetting("NEEDGUESTCOUNT", true);
	}
	
	public static OrderManager getInstance(){
		if(instance==null)
			instance= new OrderManager();
		return instance;
	}
	
	/**
	 * Does nothing unless the terminal is handheld and a screen id above zero has been configured.
	 */
	public static void showOrderScreen(){
		if(!ePOSApplication.IS_HAND_HELD) return;
		if(OrderManager.ORDER_SCREEN_ID > 0 )
			UIManager.showScreen(OrderManager.ORDER_SCREEN_ID);
	}

	/**
	 * Only direct subitems from getSubitem get the new quantity; their line totals are refreshed
	 * before the parent's.
	 */
	public void changeQty(Orderitem oi,double qty){
		oi.qty = qty;
		List<Orderitem> subitems = oi.getSubitem();
		for(int i=0;i<subitems.size();i++) {
			Orderitem is = subitems.get(i);
			is.qty = qty;
			is.updateLineTotal();
		}
		oi.updateLineTotal();
	}
	
	/**
	 * Splits total t into c parts rounded to two decimals half-even, and the last part takes the
	 * remainder so the parts add up to t. For t=10 and c=3: ratio 3.333…, parts one and two are
	 * 3.33 each, totalRatio is 6.66, and the last part is 10−6.66=3.34. The remainder is taken
	 * from the exact binary value of t. When c is 0 the loop never runs and an empty array is
	 * cached and returned.
	 */
	public BigDecimal[] getRatio(Double t,int c){
		String key = t+"@"+c;
		BigDecimal[] rt = ratioMaps.get(key);
		BigDecimal total = new BigDecimal(t);
		// A cached array for the same total and count is returned as is.
		if(rt!=null) return rt;
		rt = new BigDecimal[c];
		double ratio = t/c;
		BigDecimal totalRatio = BigDecimal.ZERO;
		totalRatio.setScale(2,BigDecimal.ROUND_HALF_EVEN);
		for(int i=0;i<c;i++){
			BigDecimal r = new BigDecimal(ratio).setScale(2,BigDecimal.ROUND_HALF_EVEN) ;
			// The last slot is total minus the rounded parts before it, so rounding drift lands on
			// one guest only.
			if(i==c-1){
				r = total.subtract(totalRatio);
			}else {
				totalRatio = totalRatio.add(r);
			}
			rt[i] = r;
		}
		ratioMaps.put(key,rt);
		return rt;
	}
	
	/**
	 * True only when the current order and every one of its lines already have database ids, that
	 * is, all of them have been saved.
	 */
	public boolean canSplit(){
		Order order = ePOSApplication.getCurrentOrder(); 
		if(order.id==null) return false;
		List<Orderitem> orderitems = order.orderitems;
		for(int i=0;i<orderitems.size();i++){
			if(orderitems.get(i).id==null) return false;
		}
		return true;
	}
	
	/**
	 * Returns the lowest id among open orders that share this splitID. Returns null when splitID
	 * is null, when no row matches or when the query fails; the result set is closed in finally
	 * even after the early return.
	 */
	public Long getFirstSplits(Long splitID){
		if(splitID==null) return null;
		String sql = "select id from ordermain where isclosed = 0 AND splitid = "+splitID+" ORDER BY id";
		GenericRawResults<Object[]> items = null;
		try {
			items = DAO.getInstance().getDao(Order.class).queryRaw(sql, new DataType[]{DataType.LONG});
			for(Object[] item : items){
				return (Long)item[0];
			}
		} catch (Exception e) {

		}finally{
			try {
				if(items!=null) items.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Runs splitByItemAll off the UI thread; only a non-null result becomes the current order and
	 * refreshes the split index, so on failure the screen stays on the old order.
	 */
	public void splitByItem(final Long _orderID,final List<Orderitem> ois){
		new AsyncTask<Void, Void, Order>(){
			@Override
			protected Order doInBackground(Void... params) {

				return splitByItemAll(_orderID,ois);
			}
			@Override
			protected void onPostExecute(Order result) {
				if(result!=null){
					ePOSApplication.setOrder(result);
					UIManager.updateSplitIndex();
				}
			}
		}.execute();

	}

	/**
	 * Fills the item tree two levels deep from the order's flat line list: the line's children,
	 * then each child's own children.
	 */
	private void processOI(Orderitem oi, List<Orderitem> orderitems){
		oi.items = oi.getSubitem(orderitems);
		// nested modifiers
		for(int i=0;i< oi.items.size();i++){
			Orderitem r = oi.items.get(i);
			r.items = r.getSubitem(orderitems);
		}
	}

	/**
	 * Finds the order's own instance of a line by id and stamps the requested split quantity on
	 * it. Each line needs a non-null id (as canSplit checks) for the unboxed comparison; returns
	 * null when nothing matches.
	 */
	private Orderitem getOI(long id,Order order,double splitQty){
		List<Orderitem> orderitems = order.orderitems;
		for(int i=0;i<orderitems.size();i++){
			Orderitem o = orderitems.get(i);
			if(o.id ==id) {
				o.splitQty = splitQty;
				return o;
			}
		}
		return null;
	}

	/**
	 * Moves or divides the selected lines of the current order into the order with id _orderID and
	 * saves both orders. A line whose split quantity equals its whole quantity is moved with two
	 * levels of children and re-indexed after the target's last index. A partial split copies the
	 * line and its children with null ids and quantity splitQty, and lowers the originals by the
	 * same amount. For example, qty 3 split 1 leaves 2 behind and puts 1 in the target. Any
	 * exception returns null.
	 */
	public Order splitByItemAll(Long _orderID,List<Orderitem> args){
		try {
			Order order = ePOSApplication.getCurrentOrder();
			// On the server, getLocalOrder also locks the target order to this terminal. If the
			// target can't be loaded, the id access below throws and the outer catch returns null.
			Order newOrder = ePOSApplication.IS_SERVER?(getLocalOrder(_orderID+"",	new Long(ePOSApplication.termID))) :getNetOrder(_orderID);
			Log.e("SSP", "split test " + newOrder.id);
			boolean isAll = true;
			for(int i=0;i<args.size();i++){
				Orderitem oi = args.get(i);
				// Children have a parent_index of zero or more and travel with their parent, so
				// only top-level lines with a non-zero split quantity are handled here.
				if(oi.splitQty==0 ||oi.parent_index>=0 ) continue;
				Orderitem o = getOI(oi.id,order,oi.splitQty);
				processOI(o,order.orderitems);
				// The whole line moves only when the split quantity equals the quantity exactly;
				// any other value takes the copying branch.
				if(o.splitQty==o.qty){
					o.order = newOrder;
					// Indexes start at the target's last index and n counts up, so each moved
					// child's parent_index points at its parent's new itemIndex.
					long n = newOrder.getLastIndex();
					o.itemIndex = n;
					o.parent_index=-1L;
					Log.e("SSP", "oi "+o.items.size() +" "+o.name);
					newOrder.orderitems.add(o);
					// The line leaves the source list by object identity; args holds only copies
					// and is not changed.
					order.orderitems.remove(o);
					n++;
					for(int j=0 ; j < o.items.size();j++){
						Orderitem r =  o.items.get(j);
						r.order = newOrder;
						r.itemIndex = n;
						r.parent_index=o.itemIndex;
						newOrder.orderitems.add(r);
						order.orderitems.remove(r);
						n++;
						// nested modifiers
						for(int k=0;k< r.items.size();k++){
							Orderitem jj = r.items.get(k);
							jj.order = newOrder;
							jj.itemIndex = n;
							jj.parent_index=r.itemIndex;
							newOrder.orderitems.add(jj);
							order.orderitems.remove(jj);
							n++;
						}
					}
				}else{
					// One partial split is enough for the source to need a full update instead of
					// the header-only one.
					isAll = false;
					Orderitem newOI = new Orderitem();

					ObjectUtils.restrictFieldCopy(o, newOI);
					newOI.id=null;
					newOI.order = newOrder;
					newOI.parent_index=-1L;
					newOI.qty = o.splitQty;
					newOI.itemIndex = newOrder.getLastIndex();

					// The original keeps the remaining quantity; for example 3 split 2 leaves 1.
					o.qty=o.qty-newOI.qty;

					newOrder.orderitems.add(newOI);
					long n = newOrder.getLastIndex()+1;
					for(int j=0 ; j < o.items.size();j++){
						Orderitem r =  o.items.get(j);
						Orderitem newR = new Orderitem();
						ObjectUtils.restrictFieldCopy(r, newR);
						newR.id=null;
						newR.order = newOrder;
						// Children copied in a partial split take the parent's split quantity, and
						// their originals drop by that same amount.
						newR.qty = o.splitQty;
						newR.itemIndex = n;
						newR.parent_index=newOI.itemIndex;
						r.qty=r.qty-o.splitQty;
						n++;
						newOrder.orderitems.add(newR);
						// nested modifiers
						for(int k=0;k< r.items.size();k++){
							Orderitem jj = r.items.get(k);
							Orderitem newJ = new Orderitem();
							ObjectUtils.restrictFieldCopy(jj, newJ);
							try{
								newJ.id=null;
							}catch (Exception e){return null;}
							newJ.order = newOrder;
							newJ.qty = o.splitQty;
							newJ.itemIndex = n;
							newJ.parent_index=newR.itemIndex;
							jj.qty=jj.qty-o.splitQty;
							newOrder.orderitems.add(newJ);
							n++;
						}
					}
					Log.e("SSP", "end of for "+o.name+" " +o.qty);
				}

			}
			// Both totals are recalculated before saving so the stored totals match the new line
			// sets.
			order.getTotal();
			newOrder.getTotal();
			// A server saves straight to the database; a client sends the same updates to the
			// server over the socket.
			if(ePOSApplication.IS_SERVER){
				if(isAll)
					DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_ONLY_TO_DB,order);
				else
					DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<Order, Employee, Boolean>(order, ePOSApplication.employee, false));
				DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<Order, Employee, Boolean>(newOrder, ePOSApplication.employee, false));
			}else{
				if(isAll)
					WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", order, Long.class);
				else {
					UpdateOrderInfo info = new UpdateOrderInfo();
					info.order = order;
					info.employee = ePOSApplication.employee;
					info.close = false;
					WSClient.getInstance().execClient("ORDER_UPDATE", info, Long.class);
				}
				UpdateOrderInfo info = new UpdateOrderInfo();
				info.order = newOrder;
				info.employee = ePOSApplication.employee;
				info.close = false;
				WSClient.getInstance().execClient("ORDER_UPDATE", info, Long.class);
			}
			// Selection and modifier context are cleared because the selected lines may now belong
			// to another order.
			ePOSApplication.selectedPositions.clear();
			ePOSApplication.lastOI=null;
			ePOSApplication.modifierCallingOI.clear();
			return newOrder;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Fetches an order from the server for this terminal. A null reply or a missing tax list makes
	 * the log line throw, so null is returned in those cases as well as on any other error.
	 */
	private Order getNetOrder(Long _orderID) {
		try{
			Order order = WSClient.getInstance().execClient("ORDER_GET",new OrderInfo(_orderID, new Long(ePOSApplication.termID)), Order.class);
			Log.e("HKHK","order taxs "+order.ordertaxs.size());
			return order;
		}catch (Exception e){
			return null;
		}
	}


	/**
	 * Client-side item split that works on the given lines directly and does not walk their
	 * children. A partial split adds a copy with the split quantity and sends ORDER_ITEM_UPDATE
	 * for the reduced original. The source header and the target are then sent with
	 * ORDER_ONLY_UPDATE and ORDER_UPDATE; errors give null.
	 */
	public Order splitByItemNet(Long _orderID,List<Orderitem> args){
		try {
			Order order = ePOSApplication.getCurrentOrder();
			Order newOrder = getNetOrder(_orderID);
			for(int i=0;i<args.size();i++){
				Orderitem oi = args.get(i);
				if(oi.splitQty==0) continue;
				if(oi.splitQty==oi.qty){
					oi.order = newOrder;
					oi.itemIndex = oi.getLastIndex();
					newOrder.orderitems.add(oi);
				}else{
					Orderitem newOI = new Orderitem();
					ObjectUtils.restrictFieldCopy(oi,newOI);
					newOI.id=null;
					newOI.order = newOrder;
					newOI.qty = oi.splitQty;
					newOI.itemIndex = newOI.getLastIndex();
					oi.qty=oi.qty-newOI.qty;
					newOrder.orderitems.add(newOI);
					WSClient.getInstance().execClient("ORDER_ITEM_UPDATE", oi, Long.class);
				}
			}
			newOrder.getTotal();
			order.getTotal();
			WSClient.getInstance().execClient("ORDER_ONLY_UPDATE", order, Long.class);
			UpdateOrderInfo info = new UpdateOrderInfo();
			info.order = newOrder;
			info.employee = ePOSApplication.employee;
			info.close = false;
			WSClient.getInstance().execClient("ORDER_UPDATE", info, Long.class);
			ePOSApplication.selectedPositions.clear();
			ePOSApplication.lastOI=null;
			ePOSApplication.modifierCallingOI.clear();
			return newOrder;
		} catch (Exception e) {}
		return null;
	}
	

	/**
	 * Saves one line through DBService; failures are only printed, and the empty string is
	 * returned whatever happens.
	 */
	public String updateOrderItem(Orderitem oi){
		try{
			DBService.getInstance().execute(DBServiceType.UPDATE_ORDERITEM_TO_DB,oi);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the ids of open orders whose splitid equals orderID, read from the local database on
	 * a server or asked of the server otherwise.
	 */
	public List<Long> hasSplits(Long orderID){ 
		if(ePOSApplication.IS_SERVER)
			return getSplitsLocal(orderID);
		return WSClient.getInstance().execClientList("ORDER_GET_SPLIT_ORDER", orderID, Long.class);
	}
	
	/**
	 * Returns an empty list when orderID is null or the query fails; the raw result set is closed
	 * in finally.
	 */
	public List<Long> getSplitsLocal(Long orderID){
		List<Long> rt= new ArrayList<Long>();
		if(orderID!=null){
			try {
				Dao<Order, Long> dao = DAO.getInstance().getDao(Order.class);
				String sql = "select id from ordermain where isclosed = 0 AND splitid = "+orderID;
				Log.e("TSTS","get split "+sql);
				GenericRawResults<Object[]> items=null;
				try{
					items = dao.queryRaw(sql,  new DataType[]{DataType.LONG});
					for(Object[] item : items){
						rt.add((Long)item[0]);
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					try{
						if(items!=null) items.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return rt;
	}
	/**
	 * Shows progress, runs splitByGuestAll in the background, then hides progress and reloads the
	 * current order's table through RecallTableTask. Progress errors are only printed.
	 */
	public void splitByGuest(final int count,final boolean _byguest){
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected void onPreExecute() {
				try {
					ePOSApplication.currentActivity.showProgressNew();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				splitByGuestAll(count,_byguest);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					ePOSApplication.currentActivity.hideProgressNew();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Order order = ePOSApplication.getCurrentOrder();
				new RecallTableTask(order.id,0l,null).execute();
			}
		}.execute();

	}
	/**
	 * Builds count orders from the current one and saves each. Copy 0 keeps the original ids, so
	 * it rewrites the existing order; the others get null ids, a cleared status and their own
	 * copies of service charges. Guests are divided by count. By guest, each line's quantity is
	 * split by getRatio: qty 1 over 3 gives 0.33, 0.33 and 0.34, and copy j takes part j.
	 * Otherwise every line stays on copy 0. Save errors are logged and the loop goes on.
	 */
	public void splitByGuestAll(int count,boolean _byguest){
		Order[] orders = new Order[count];
		Order order = ePOSApplication.getCurrentOrder();
		// A missing split id is set from the current time on the original before any copy is made.
		if(order.splitID==null){
			order.splitID=System.currentTimeMillis();
		}
		for(int j=0;j<count;j++){
			Order newOrder = new Order();
			ObjectUtils.restrictFieldCopy(order,newOrder);
			if(j!=0) {
				newOrder.id=null;
				newOrder.status=0l;
				newOrder.setStatusBit(Order.STATUS_GUEST_COVER_SET,true);
			}
			// Every copy is marked as having its guest count set and is unlocked, whatever the
			// source's status bits were.
			newOrder.setStatusBit(Order.STATUS_GUEST_COVER_SET,true);
			// new order can not be locked
			newOrder.setStatusBit(Order.TS_IS_LOCKED,false);
			newOrder.orderitems = new ArrayList<Orderitem>();
			newOrder.guests = newOrder.guests/count;
			List<Orderitem> orderitems = order.orderitems;
			if(_byguest){
				for(int i=0; i<orderitems.size();i++){
					Orderitem oi = orderitems.get(i);
					Orderitem newOI = new Orderitem();
					ObjectUtils.restrictFieldCopy(oi,newOI);
					BigDecimal[] subRatio = getRatio(newOI.qty,count);
					newOI.qty = BeeScale.getValue(subRatio[j].doubleValue());
					newOI.updateLineTotal();
					if(j!=0) newOI.id=null;
					newOrder.orderitems.add(newOI);
				}
			}else{
				// Without the by-guest option the later copies start with no lines and keep only
				// the copied charges and taxes.
				if( j==0 ){
					newOrder.orderitems.addAll(orderitems);
					newOrder.updateItems();
				}
			}
			if(j!=0) {
				List<OrderFinancial> orderFinancials = order.orderFinancials;
				for (int i = 0; i < orderFinancials.size(); i++) {
					OrderFinancial orderFinancial = orderFinancials.get(i);
					if (orderFinancial.type.longValue() == (OrderFinancial.FINANCIAL_SERVICE_CHARGE)) {
						OrderFinancial of = new OrderFinancial();
						ObjectUtils.restrictFieldCopy(orderFinancial, of);
						of.id = null;
						of.order = newOrder;
						newOrder.orderFinancials.add(of);
					}
				}
			}

			// Tax rows are copied onto every copy; only copy 0 keeps their ids, and each total is
			// recomputed for its new order.
			List<OrderTax> ordertaxs = order.ordertaxs;
			if(ordertaxs!=null && ordertaxs.size()>0) {
				for (int i = 0; i < ordertaxs.size(); i++) {
					OrderTax orderTax = ordertaxs.get(i);
					OrderTax ot = new OrderTax();
					ObjectUtils.restrictFieldCopy(orderTax, ot);
					if(j!=0) ot.id = null;
					ot.order = newOrder;
					ot.total = ot.getCalcTotal();
					newOrder.ordertaxs.add(ot);
				}
			}
			newOrder.getTotal();
			try {
				if(ePOSApplication.IS_SERVER){
					DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<Order, Employee, Boolean>(newOrder,ePOSApplication.employee, false));
				}else{
					UpdateOrderInfo c = new UpdateOrderInfo();
					c.order = newOrder;
					c.employee = ePOSApplication.employee;
					c.close = false;
					WSClient.getInstance().execClient("ORDER_UPDATE", c, Long.class);
				}
			} catch (Exception e) {
				Log.e("SSP","new order error "+e.getMessage());
			}


		}

		// After all copies are saved, the original's tax totals are recomputed as well.
		List<OrderTax> ordertaxs = order.ordertaxs;
		if(ordertaxs!=null && ordertaxs.size()>0) {
			for (int i = 0; i < ordertaxs.size(); i++) {
				OrderTax orderTax = ordertaxs.get(i);
				orderTax.total = orderTax.getCalcTotal();
			}
		}
	}

	/**
	 * Same guest split as splitByGuestAll, except that tax rows are copied only onto copies after
	 * the first. It also leaves the original's tax totals as they were.
	 */
	public void splitByGuestAllOLD(int count,boolean _byguest){
		Order[] orders = new Order[count];
		Order order = ePOSApplication.getCurrentOrder();
		if(order.splitID==null){
			order.splitID=System.currentTimeMillis();
		}
		for(int j=0;j<count;j++){
			Order newOrder = new Order();
			ObjectUtils.restrictFieldCopy(order,newOrder);
			if(j!=0) {
				newOrder.id=null;
				newOrder.status=0l;
				newOrder.setStatusBit(Order.STATUS_GUEST_COVER_SET,true);
			}
			newOrder.setStatusBit(Order.STATUS_GUEST_COVER_SET,true);
			// new order can not be locked
			newOrder.setStatusBit(Order.TS_IS_LOCKED,false);
			newOrder.orderitems = new ArrayList<Orderitem>();
			newOrder.guests = newOrder.guests/count;
			List<Orderitem> orderitems = order.orderitems;
			if(_byguest){
			for(int i=0; i<orderitems.size();i++){
				Orderitem oi = orderitems.get(i);
				Orderitem newOI = new Orderitem();
				ObjectUtils.restrictFieldCopy(oi,newOI);
				BigDecimal[] subRatio = getRatio(newOI.qty,count);
				newOI.qty = BeeScale.getValue(subRatio[j].doubleValue());
				newOI.updateLineTotal();
				if(j!=0) newOI.id=null;
				newOrder.orderitems.add(newOI);
			}
			}else{
				if( j==0 ){
					newOrder.orderitems.addAll(orderitems);
					newOrder.updateItems();
				}
			}
			if(j!=0) {
				List<OrderFinancial> orderFinancials = order.orderFinancials;
				for (int i = 0; i < orderFinancials.size(); i++) {
					OrderFinancial orderFinancial = orderFinancials.get(i);
					if (orderFinancial.type.longValue() == (OrderFinancial.FINANCIAL_SERVICE_CHARGE)) {
						OrderFinancial of = new OrderFinancial();
						ObjectUtils.restrictFieldCopy(orderFinancial, of);
						of.id = null;
						of.order = newOrder;
						newOrder.orderFinancials.add(of);
					}
				}
			}

			if(j!=0){
				List<OrderTax> ordertaxs = order.ordertaxs;
				for(int i=0;i<ordertaxs.size();i++){
					OrderTax orderTax = ordertaxs.get(i);
					OrderTax ot = new OrderTax();
					ObjectUtils.restrictFieldCopy(orderTax,ot);
					ot.id=null;
					ot.order = newOrder;
					ot.total = ot.getCalcTotal();
					newOrder.ordertaxs.add(ot);
				}
			}
			newOrder.getTotal();
			try {
				if(ePOSApplication.IS_SERVER){
					Log.e("SSP", "of  "+j+" "+newOrder.orderFinancials.size());
					DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<Order, Employee, Boolean>(newOrder,ePOSApplication.employee, false));
				}else{
					UpdateOrderInfo c = new UpdateOrderInfo();
					c.order = newOrder;
					c.employee = ePOSApplication.employee;
					c.close = false;
					WSClient.getInstance().execClient("ORDER_UPDATE", c, Long.class);
					
				}
			} catch (Exception e) {
				Log.e("SSP","new order error "+e.getMessage());
			}
			
			
		}
	}
	
	/**
	 * Voids the current order's line at this list position; an index out of range throws.
	 */
	public void removeItem(int index){
		removeItem(ePOSApplication.getCurrentOrder().orderitems.get(index));
	}

	/**
	 * Refuses the void, with an alert, while the order holds any fixed-amount financial.
	 */
	public boolean isVoidAllowed(){
		if(hasVoucher()){
			UIManager.alert("Void The Voucher Or Amount Discount First!");
			return false;
		}
		return true;
	}

	/**
	 * True when any financial on the current order is not a percentage.
	 */
	private boolean hasVoucher(){
		Order currentOrder  = ePOSApplication.getCurrentOrder();
		List<OrderFinancial> orderFinancials = currentOrder.orderFinancials;
		for(int i=0;i<orderFinancials.size();i++){
			if(!orderFinancials.get(i).isPercent) return true;
		}
		return false;
	}
	/**
	 * Returns the id of the first open order on the table, or −1 when there is none or the query
	 * fails.
	 */
	public Long isTableEmptyID(String tblID){

		List<Order> orders;
		try {
			QueryBuilder<Order, Long> where = DAO.getInstance().getDao(Order.class).queryBuilder();
			where.where().ne("isclosed", true).and().eq("tableid", tblID);
			orders = where.query();
		} catch (Exception e) {
			return -1L;
		}
		if(orders!=null && !orders.isEmpty()){
			return orders.get(0).id;
		}
		return -1L;
	}
	public void removePayment(Object obj){
		removePayment(obj, null);
	}
	/**
	 * Takes a payment entry off the current order. Saved tenders and financials (non-null id) go
	 * to the void lists so their removal can be stored. A non-tender financial with a positive
	 * total also gets a pay void log, but only when the order total is still positive after
	 * removal. That log carries the reason and the approving employee when given. Tickets are
	 * removed and nothing more.
	 */
	public void removePayment(Object obj,Pair<Integer,String> reason){

		Order currentOrder  = ePOSApplication.getCurrentOrder();
		if(obj instanceof OrderTender){
			OrderTender tmp = (OrderTender)obj;
			currentOrder.orderTenders.remove(obj);
			if(tmp.id!=null) currentOrder.orderTenderVoids.add(tmp);
		}else if(obj instanceof OrderFinancial){
			OrderFinancial tmp = (OrderFinancial)obj;
			currentOrder.orderFinancials.remove(obj);
			if(tmp.id!=null) currentOrder.orderFinancialVoids.add(tmp);
			if(!tmp.isTender) {
				// getTotal is called after the entry was removed, so it reflects the order without
				// it.
				if(tmp.total > 0 && currentOrder.getTotal() > 0) {
					OrderPayVoidLog vl = buildPayVoidLog(tmp);

					if (reason != null && vl != null) {
						vl.voidReason = reason.second;
						vl.voidReasonID = new Long(reason.first);
						Employee authorizedByUser = SecManager.approvedBy;
						if (authorizedByUser != null) {
							vl.approvedByID = authorizedByUser.recordID;
							vl.approvedByName = SecManager.approvedBy.FirstName + " " + SecManager.approvedBy.LastName;
						}
					}
					if (vl != null) currentOrder.payVoids.add(vl);
				}
			}
		}else if(obj instanceof Orderticket){
			currentOrder.ordertickets.remove(obj);
		}
	}
	/**
	 * Copies matching fields from the financial, then stamps the voiding employee, the current
	 * time, reason id 1 with text "VOIDED" and void type 1. The original employee defaults to the
	 * voider when unset. A failed copy is printed and the log is still returned.
	 */
	private OrderPayVoidLog buildPayVoidLog(OrderFinancial vlOI){
		OrderPayVoidLog vl = new OrderPayVoidLog();
		try {
			ObjectUtils.fieldCopy(vlOI, vl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		vl.order = ePOSApplication.getCurrentOrder();
		vl.void_by_id = ePOSApplication.employee.recordID;
		vl.void_by_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		if(vl.employee_id==null){
			vl.employee_id=vl.void_by_id;
			vl.employee_name=vl.void_by_name;
		}
		vl.voidTime = new Date();
		vl.voidReasonID=1l;
		vl.voidReason="VOIDED";
		vl.voidID=null;
		vl.voidType=1l;
		vl.approvedByID =vl.voidByID;
		vl.approvedByName=vl.voidByName;
		return vl;
	}
	/**
	 * Same log building as the financial variant, starting from a tender's fields.
	 */
	private OrderPayVoidLog buildPayVoidLog(OrderTender vlOI){
		OrderPayVoidLog vl = new OrderPayVoidLog();
		try {
			ObjectUtils.fieldCopy(vlOI, vl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		vl.order = ePOSApplication.getCurrentOrder();
		vl.void_by_id = ePOSApplication.employee.recordID;
		vl.void_by_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		if(vl.employee_id==null){
			vl.employee_id=vl.void_by_id;
			vl.employee_name=vl.void_by_name;
		}
		vl.voidTime = new Date();
		vl.voidReasonID=1l;
		vl.voidReason="VOIDED";
		vl.voidID=null;
		vl.voidType=1l;
		vl.approvedByID =vl.voidByID;
		vl.approvedByName=vl.voidByName;
		return vl;
	}

	/**
	 * Builds an item void log from the line's fields with the price negated, so 12.5 becomes
	 * −12.5, and marks it unprinted. Void type is 0 for an unsaved line (null id) and 1 for a
	 * saved one; the default reason is "VOIDED" with id 1.
	 */
	private OrderVoidLog buildVoidLog(Orderitem voidoi){
		OrderVoidLog ovl = new OrderVoidLog();
		try {
			ObjectUtils.fieldCopy(voidoi, ovl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ovl.order = ePOSApplication.getCurrentOrder();
		ovl.price = ovl.price*-1;
		ovl.isPrinted=false;
		ovl.voidByID = ePOSApplication.employee.recordID;
		ovl.voidByName = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		ovl.voidTime = new Date();
		ovl.voidReasonID=1l;
		ovl.voidReason="VOIDED";
		ovl.voidID=null;
		ovl.voidType=1l;
		if(voidoi.id==null){
			ovl.voidType=0l;
		}else
			ovl.voidType=1l;
		ovl.approvedByID =ovl.voidByID;
		ovl.approvedByName=ovl.voidByName;
		return ovl;
	}

	public void removeItem(final Orderitem oi) {
		removeItem(oi,null);
	}


	/**
	 * Finds the tender whose serial starts with the given key or whose saved response contains it.
	 * The last match wins. It then records a pay void log for it and removes it from the current
	 * order.
	 */
	public void removeTender(String termID_posno){
		Order currentOrder  = ePOSApplication.getCurrentOrder();
		OrderTender vlPC = null;
		for(int i=0;i<currentOrder.orderTenders.size();i++){
			OrderTender o = currentOrder.orderTenders.get(i);
			// an Octopus tender's serial is its receipt text; its saved answer holds the sale's uuid
			if(o.sn!=null && o.sn.startsWith(termID_posno) || o.response!=null && o.response.contains(termID_posno)) vlPC = o;
		}
		if(vlPC!=null){
			OrderPayVoidLog vl = buildPayVoidLog(vlPC);
			if(vl!=null) currentOrder.payVoids.add(vl);
			currentOrder.orderTenders.remove(vlPC);
		}
	}

	/**
	 * Reset to zero each time the current-order addItem accepts a PLU.
	 */
	private int voidCount=0;
	/**
	 * Voids oi.splitQty units of a line without removing the line. A copy holding the split
	 * quantity goes into a void log with the optional reason and approver, the original keeps the
	 * rest, and that stock is given back. For example, qty 3 with splitQty 1 logs 1 and leaves 2.
	 * For a top-level line, each direct child is lowered by the same split quantity, and saved
	 * children get their own void log.
	 */
	public void removePartialItem(Orderitem oi,Pair<Integer,String> reason) {
		if(oi==null) return  ;
		Order currentOrder  = ePOSApplication.getCurrentOrder();
		List<Orderitem> subOIs = new ArrayList<Orderitem>(3);

		Orderitem partialVoidOI = new Orderitem();
		ObjectUtils.restrictFieldCopy(oi,partialVoidOI);
		partialVoidOI.qty=oi.splitQty;
		oi.qty=oi.qty-partialVoidOI.qty;
		OrderVoidLog vl = buildVoidLog(partialVoidOI);

		if(reason!=null && vl!=null) {
			vl.voidReason = reason.second;
			vl.voidReasonID = new Long(reason.first);
			Employee authorizedByUser = SecManager.approvedBy;
			if (authorizedByUser != null) {
				vl.approvedByID = authorizedByUser.recordID;
				vl.approvedByName = SecManager.approvedBy.FirstName + " " + SecManager.approvedBy.LastName;
			}
		}
		// Stock is returned for the voided part only, as a negative quantity.
		StockManager.getInstance().updateQty(oi.itemID, oi.splitQty * -1, false);
		if(vl!=null)currentOrder.voids.add(vl);
		if(oi.modifierLevel == 0 ){
			for(int i=0;i<currentOrder.orderitems.size();i++){
				Orderitem  subOI = currentOrder.orderitems.get(i);
				if(subOI.parent_index == oi.itemIndex){
					Orderitem partialSubVoidOI = new Orderitem();
					ObjectUtils.restrictFieldCopy(subOI,partialSubVoidOI);
					partialSubVoidOI.qty=oi.splitQty;
					subOI.qty=subOI.qty-partialSubVoidOI.qty;
					OrderVoidLog subVL = null;
					if(subOI.id!=null)
						subVL = buildVoidLog(partialSubVoidOI);

					StockManager.getInstance().updateQty(subOI.itemID,oi.splitQty*-1,false);
					if(subVL!=null)currentOrder.voids.add(subVL);
				}
			}
		}
		StockManager.getInstance().bcQtyEvent();
	}
	/**
	 * Voids a whole line and, for a top-level line, its direct children. It adds void logs
	 * (children only when saved), returns their full quantities to stock, then shows a notice when
	 * the activity is a BaseActivity.
	 */
	public void removeItem(final Orderitem oi,Pair<Integer,String> reason) {
		if(oi==null) return ;
		Order currentOrder  = ePOSApplication.getCurrentOrder();
		List<Orderitem> voids = new ArrayList<Orderitem>(3);

		// The reason and approver are applied only to the parent's log; children keep the defaults
		// from buildVoidLog.
		OrderVoidLog vl = buildVoidLog(oi);
		if(reason!=null && vl!=null) {
			vl.voidReason = reason.second;
			vl.voidReasonID = new Long(reason.first);
			Employee authorizedByUser = SecManager.approvedBy;
			if (authorizedByUser != null) {
				vl.approvedByID = authorizedByUser.recordID;
				vl.approvedByName = SecManager.approvedBy.FirstName + " " + SecManager.approvedBy.LastName;
			}
		}
		// Lines are collected first and removed together after the loop, so the index walk over
		// orderitems is not shifted while it runs.
		voids.add(oi);
		StockManager.getInstance().updateQty(oi.itemID, oi.qty*-1,false);
		if(vl!=null)currentOrder.voids.add(vl);
		if(oi.modifierLevel == 0 ){
			for(int i=0;i<currentOrder.orderitems.size();i++){
				Orderitem  subOI = currentOrder.orderitems.get(i);
				OrderVoidLog subVL = null;
				if(subOI.id!=null){
					subVL = buildVoidLog(subOI);
				}
				if(subOI.parent_index == oi.itemIndex){
					voids.add(subOI);
					StockManager.getInstance().updateQty(subOI.itemID,subOI.qty*-1,false);
					if(subVL!=null)currentOrder.voids.add(subVL);
				}
			}
		}
		if(voids.size()>0) {
			currentOrder.orderitems.removeAll(voids);
			if(ePOSApplication.currentActivity instanceof BaseActivity)
				((BaseActivity)ePOSApplication.currentActivity).showMessage(oi.name+" Voided!", false,true);
		}

		// Stock listeners are notified once after all quantity changes.
		StockManager.getInstance().bcQtyEvent();
	}

	/**
	 * Gives a child line a negative quantity when its parent's quantity is negative: qty 2 under a
	 * parent at −1 becomes −2. Top-level lines are left alone, and any error keeps the quantity as
	 * it was.
	 */
	private void checkSubitemRefund(Orderitem someOI){
		try{
			Log.e("PLUPLU","check refund "+someOI.parent_index);
			if(someOI.parent_index>0){
				Orderitem parent = someOI.getParent();
				Log.e("PLUPLU","check refund "+parent.qty);
				if(parent.qty<0){
					someOI.qty = Math.abs(someOI.qty)*-1;
				}
			}
		}catch (Exception e){

		}
	}
	/**
	 * Adds to the given order with itemIndex 0, which leaves the new line's default index.
	 */
	public void addItem(final Order order,final PLU plu,long qty,String key,Double varPrice,String itemName,long parentindex){
		addItem(order,plu,qty,key,varPrice,itemName,parentindex,0);
	}
	/**
	 * Adds a PLU line to a given order rather than the current one. Unlike the current-order
	 * variant, it does not set employee, terminal or order link on the line, and it does not touch
	 * stock. It checks neither tendering, tax, modifiers nor scale. A modifier with no parent is
	 * still added with parent_index 0, and in exchange mode the prompt comes with a vibration.
	 */
	public void addItem(final Order order,final PLU plu,long qty,String key,Double varPrice,String itemName,long parentindex,long itemIndex){
		BaseActivity act = ePOSApplication.currentActivity;
		// A quantity of 0 means "use the typed quantity", falling back to 1 when that text isn't a
		// number.
		if(qty==0l){
			try{
				qty = Integer.parseInt(ePOSApplication.qty);
			}catch(Exception e){
				qty=1;
			}
		}
		if(plu!=null){
			ePOSApplication.lastOI=null;
			ePOSApplication.modifierCallingOI.clear();
			if(order.orderitems.size()==0){
				order.startTime=new Date();
			}
			Orderitem orderitem = new Orderitem();
			if(itemIndex!=0){
				orderitem.itemIndex=itemIndex;
			}
			orderitem.itemID = plu.id;
			orderitem.isNewItem=true;
			if(!plu.isDiscountable()){
				orderitem.status = BitUtils.setBit(orderitem.status, Orderitem.PLU_NOT_DISCOUNTABLE, true);
			}
			orderitem.department_id = plu.department;
			orderitem.majorgroup_id = plu.majorGroup;
			Department departmentI = DataSource.getDepartment(plu.department);
			orderitem.majorgroup_name= DataSource.getMajorGroup(plu.majorGroup).groupName;
			orderitem.department_name = departmentI.departmentDesc;
			orderitem.setVat(plu,ePOSApplication.vat);
			// exchange (replace) mode
			if(ePOSApplication.mode== 10){
				orderitem.serviceRound = ExchangeitemFunction.EXCHANGE_ID;
				if(ExchangeitemFunction.instance.getAuthorized()!=null) {
					orderitem.void_by_id = ExchangeitemFunction.instance.getAuthorized().recordID;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.void_by_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}else{
					orderitem.void_by_id = orderitem.employee_id;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.employee_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}
			// refund mode
			}else if(ePOSApplication.mode== 100){
				orderitem.serviceRound = SetRefundModeFunction.REFUND_FUNCTION;
				orderitem.setStatus(Orderitem.STATUS_REFUND, true);
				if(SetRefundModeFunction.instance.getAuthorized()!=null) {
					orderitem.void_by_id = SetRefundModeFunction.instance.getAuthorized().recordID;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.void_by_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}else{
					orderitem.void_by_id = orderitem.employee_id;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.employee_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}
			}
			// With CAD currency, departments flagged TaxTable3 get no VAT on their lines.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("CAD")){
				Boolean TaxTable3 = departmentI.TaxTable3;
				if(TaxTable3!=null && TaxTable3) orderitem.vat=0.0;
			}
			if(plu.itemDesc!=null) {
				orderitem.name=plu.itemDesc;
				orderitem.modifierLevel=0l;
			}else orderitem.name="";
			if(itemName!=null)  orderitem.name=itemName;

			// Departments with categoryUsage above 0 hold modifiers. The line is attached to the
			// newest top-level line and copies that parent's quantity, truncated to a whole
			// number.
			if(departmentI.categoryUsage>0){
				//User want to add MOD !!! we do need a parent
				orderitem.modifierLevel=1l;
				Orderitem myParent = getMyParent(order);
				if(myParent!=null){
					orderitem.parent_index=myParent.itemIndex;
					qty = (long)myParent.qty;
				}else orderitem.parent_index=0l;
			}
			// An open-price PLU uses the given variable price or 0; other PLUs use the current
			// price level, and 0 if that lookup fails.
			if(plu.openPrice){
				if(varPrice!=null) orderitem.price=varPrice;
				else orderitem.price=0d;

			}else {
				try {
					orderitem.price = PriceLevelManager.getInstance().getPrice(plu);
				}catch (Exception e){
					orderitem.price=0d;
				}
			}

			orderitem.qty = qty;
			// A refund order stores the quantity negated.
			if(order.is_refund){
				orderitem.qty = -1 * qty;
			}
			// An explicit parent index above 0 overrides the parent found above.
			if(parentindex>0){
				orderitem.parent_index=parentindex;
			}
			// Signs are fixed before the line total is computed, so the total follows the
			// quantity's sign.
			checkSubitemRefund(orderitem);
			orderitem.updateLineTotal();
			order.orderitems.add(orderitem);

			ePOSApplication.lastOI=orderitem;
			double price=0d;
			try{
				price = PriceLevelManager.getInstance().getPrice(plu);
			}catch (Exception e){}
			try {
				ePOSApplication.lastPLU = plu;
				// The message shows the quantity truncated to an int, the name padded to 25
				// characters and the formatted line total; display errors are only printed.
				act.showMessage(((int) orderitem.qty) + "    " + StringUtil.leftAdjust(plu.itemDesc, 25) + "   " + ePOSApplication.currency.getDF().format(orderitem.linetotal), false, true, ePOSApplication.getCurrentOrder().orderitems.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// mealCount holds the id of a set item, which is added by recursion as a child of this
			// line with the same quantity. Promotion, combo and display checks then run for the
			// set item rather than for this line.
			if(plu.mealCount>0){
				PLU set = (PLU)DataSource.getItem((long)plu.mealCount);
				if(set!=null){
					addItem(order,set,qty,set.id+"",null,null,orderitem.itemIndex);
				}
			}else {
				// Promotions are not checked for modifier PLUs; combos and the customer display
				// are updated for every non-meal line.
				if (!isModsForPromotion(plu))
					PromotionManager.getInstance().checkPromotion();
				ComboManager.getInstance().checkCombo();
				try {
					PiDisplayManager.getInstance().addJob(order);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Exchange mode lasts for one item only: it is reset here and the user is prompted
				// to scan the replacement.
				if (ePOSApplication.mode == 10	) {
					ePOSApplication.mode = 0;
					VibrateUtil.vibrate(400);
					Alerter.create(act)
							.setTitle("Please Scan Replacement Item")
							.setDuration(20000)
							.setBackgroundColorRes(R.color.material_green_800)
							.setIcon(R.drawable.ic_error_white_24dp)
							.show();
				} else {
					Alerter.hide();
				}
			}

			// The order's refund flag survives only while refund mode is still active.
			if(ePOSApplication.mode!=100) order.is_refund=false;


		}else {
			act.showMessage("Item " + key + " Not Found!", true, true, 0);
		}
	}
	/**
	 * Adds to the current order with itemIndex 0, which leaves the new line's default index.
	 */
	public void addItem(final PLU plu,long qty,String key,Double varPrice,String itemName,long parentindex){
		addItem(plu,qty,key,varPrice,itemName,parentindex,0);
	}
	/**
	 * Adds a PLU line to the current order, stamped with the employee, terminal and order. It does
	 * nothing while the order is being tendered. A modifier is attached to the newest top-level
	 * line, and the call stops with an alert when there is none. The signed quantity is taken from
	 * stock, promotions, combos, taxes and scale handling run, and a meal PLU adds its set item as
	 * a child.
	 */
	public void addItem(PLU plu,long qty,String key,Double varPrice,String itemName,long parentindex,long itemIndex){
		Order currentOrder = ePOSApplication.getCurrentOrder();
		if(currentOrder.is_tendering) return;
		if(qty==0l){
			try{
				qty = Integer.parseInt(ePOSApplication.qty);
			}catch(Exception e){
				qty=1;
			}
		}
		if(plu!=null){
			voidCount=0;
			ePOSApplication.lastOI=null;
			ePOSApplication.modifierCallingOI.clear();
			if(currentOrder.orderitems.size()==0){
				currentOrder.startTime=new Date();
			}
			Orderitem orderitem = new Orderitem();
			if(itemIndex!=0){
				orderitem.itemIndex=itemIndex;
			}
			orderitem.order = ePOSApplication.getCurrentOrder();
			orderitem.itemID = plu.id;
			orderitem.employee_id = ePOSApplication.employee.recordID;
			orderitem.employee_name= ePOSApplication.employee.FirstName;
			orderitem.termID = ePOSApplication.termID;
			orderitem.isNewItem=true;
			if(!plu.isDiscountable()){
				orderitem.status = BitUtils.setBit(orderitem.status, Orderitem.PLU_NOT_DISCOUNTABLE, true);
			}
			orderitem.department_id = plu.department;
			orderitem.majorgroup_id = plu.majorGroup;
			Department departmentI = DataSource.getDepartment(plu.department);
			orderitem.majorgroup_name= DataSource.getMajorGroup(plu.majorGroup).groupName;
			orderitem.department_name = departmentI.departmentDesc;
			orderitem.setVat(plu,ePOSApplication.vat);
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("CAD")){
				Boolean TaxTable3 = departmentI.TaxTable3;
				if(TaxTable3!=null && TaxTable3) orderitem.vat=0.0;
			}
			if(plu.itemDesc!=null) {
				orderitem.name=plu.itemDesc;
				orderitem.modifierLevel=0l;
			}else orderitem.name="";
			if(itemName!=null)  orderitem.name=itemName;
			Log.e("PLU",plu.itemDesc+"  depart "+departmentI.departmentDesc +" "+departmentI.categoryUsage+" "+qty);
			if(departmentI.categoryUsage>0){
				//User want to add MOD !!! we do need a parent
				orderitem.modifierLevel=1l;
				Orderitem myParent = getMyParent();
				if(myParent!=null){
					orderitem.parent_index=myParent.itemIndex;
					// A modifier's quantity is multiplied by a parent quantity above one: 1
					// modifier under a parent with qty 3 becomes 3.
					if(((long)myParent.qty)>1){
						qty = qty*((long)myParent.qty);
					}
				}else {
					UIManager.alert("Order Main item first");
					return;
				}
			}
			Log.e("PLU","checking plu false "+plu.itemDesc +orderitem.itemIndex+" "+orderitem.parent_index);
			if(plu.openPrice){
				if(varPrice!=null) orderitem.price=varPrice;
				else orderitem.price=0d;

			}else {
				try {
					orderitem.price = PriceLevelManager.getInstance().getPrice(plu);
				}catch (Exception e){
					orderitem.price=0d;
				}
			}

			orderitem.qty = qty;
			if(currentOrder.is_refund){
				orderitem.qty = -1 * qty;
			}
			// Stock is adjusted by the signed quantity, so refund lines give stock back.
			StockManager.getInstance().updateQty(plu.id, orderitem.qty);

			// exchange (replace) mode
			if(ePOSApplication.mode== 10){
				orderitem.serviceRound = ExchangeitemFunction.EXCHANGE_ID;
				if(ExchangeitemFunction.instance.getAuthorized()!=null) {
					orderitem.void_by_id = ExchangeitemFunction.instance.getAuthorized().recordID;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.void_by_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}else{
					orderitem.void_by_id = orderitem.employee_id;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.employee_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}
			// refund mode
			}else if(ePOSApplication.mode== 100){
				orderitem.serviceRound = SetRefundModeFunction.REFUND_FUNCTION;
				if(SetRefundModeFunction.instance.getAuthorized()!=null) {
					orderitem.void_by_id = SetRefundModeFunction.instance.getAuthorized().recordID;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.void_by_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}else{
					orderitem.void_by_id = orderitem.employee_id;
					if(orderitem.void_by_id !=0) {
						Employee e = DataSource.getUserByID(orderitem.employee_id);
						orderitem.void_by_name = e.FirstName + " " + e.LastName;
					}
				}
			}

			checkSubitemRefund(orderitem);
			orderitem.updateLineTotal();
			// This is applied after the line total, so an explicit parent index here sets parent
			// and level but doesn't change the sign fixed above.
			if(parentindex>0){
				orderitem.parent_index=parentindex;
				orderitem.modifierLevel=1l;
			}

			ePOSApplication.getCurrentOrder().orderitems.add(orderitem);

			ePOSApplication.lastOI=orderitem;
			double price=0d;
			try{
				price = PriceLevelManager.getInstance().getPrice(plu);
			}catch (Exception e){}
			try {
				ePOSApplication.lastPLU = plu;
				ePOSApplication.currentActivity.showMessage(((int) orderitem.qty) + "    " + StringUtil.leftAdjust(plu.itemDesc, 25) + "   " + ePOSApplication.currency.getDF().format(orderitem.linetotal), false, true, ePOSApplication.getCurrentOrder().orderitems.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(plu.mealCount>0){
				// from here on plu refers to the meal's set item
				plu = (PLU)DataSource.getItem((long)plu.mealCount);
				if(plu!=null){
					addItem(plu,qty,plu.id+"",null,null,orderitem.itemIndex);
				}
			}else {
				if (!isModsForPromotion(plu))
					PromotionManager.getInstance().checkPromotion();
				ComboManager.getInstance().checkCombo();
				try {
					PiDisplayManager.getInstance().addJob(currentOrder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Exchange mode is reset after this one item and the user is asked to scan the
				// replacement.
				if (ePOSApplication.mode == 10) {
					ePOSApplication.mode = 0;
					UIManager.alert("Please Scan Replacement Item");
				} else {
					Alerter.hide();
				}
			}

			if(ePOSApplication.mode!=100) currentOrder.is_refund=false;

			// After the meal branch, plu may be the set item or null, and the tax, modifier and
			// scale checks below see that value.
			TaxManager.getInstance().checkTax(plu);

			if(ePOSApplication.isHKNew())ModifierManager.getInstance().checkMods(orderitem,false);
			// Posting the line lets scale handling fill in a weight for scaleable items.
			if(plu!=null && plu.scaleable!=null && plu.scaleable){
				EventBus.getDefault().post(new ScaleOIEvent(orderitem));
			}

		}else {
			ePOSApplication.currentActivity.showMessage("Item " + key + " Not Found!", true, true, 0);
		}
	}

	/**
	 * True only when the PLU's department is a modifier department; a null PLU or an unknown
	 * department gives false.
	 */
	private boolean isModsForPromotion(PLU plu){
		if(plu==null) return false;
		Department departmentI = DataSource.getDepartment(plu.department);
		if(departmentI!=null &&  departmentI.categoryUsage>0) return true;
		return false;
	}


	/**
	 * Returns the current order's most recent top-level line by recordTime, or null. Sorting a
	 * copy leaves the order's own line order untouched.
	 */
	public Orderitem  getMyParent(){

		List<Orderitem> orderitems = ePOSApplication.getCurrentOrder().orderitems;
		List<Orderitem> orderitemsC = new ArrayList<>();
		orderitemsC.addAll(orderitems);
		Collections.sort(orderitemsC, recordTimeComparator);
		for(int i=orderitemsC.size()-1;i>=0;i--){
			Orderitem orderitem = orderitemsC.get(i);
			if(orderitem.modifierLevel==0){
				return orderitem;
			}
		}
		return null;
	}
	/**
	 * Same search as getMyParent(), run over the given order's lines.
	 */
	public Orderitem  getMyParent(Order newOrder){

		List<Orderitem> orderitems = newOrder.orderitems;
		List<Orderitem> orderitemsC = new ArrayList<>();
		orderitemsC.addAll(orderitems);
		Collections.sort(orderitemsC, recordTimeComparator);
		for(int i=orderitemsC.size()-1;i>=0;i--){
			Orderitem orderitem = orderitemsC.get(i);
			if(orderitem.modifierLevel==0){
				return orderitem;
			}
		}
		return null;
	}

	/**
	 * JSON of checkLocalOrderID's result; a null result gives the string "null".
	 */
	public String checkOrderID(TableInfo ti){
		return JSON.toJSONString(checkLocalOrderID(ti));
	}

	/**
	 * Server-side table open. If an open order exists for the table (or, in HK mode, for any table
	 * of its group), it is locked with its stored using-terminal kept and returned as NORMAL.
	 * Otherwise a new order is created and returned as NEW. If several rows match, the last one
	 * read wins.
	 */
	public OrderInfo checkLocalOrderID(TableInfo ti){
		GenericRawResults<Object[]> items=null;
		Long orderid=-1l;
		Long status=0l;
		Long usingTermID=0l;
		try {
			Dao<Order, Long> dao = DAO.getInstance().getDao(Order.class);
			String sql = "";
			String[] sqlArgs = new String[0];
			if(ePOSApplication.isHKNew()){
				String tgIDs = TableGroupManager.getInstance().getTGTblIDs(ti.getTableID());
				// A group's table ids are put into the SQL as an IN list; a single table id is
				// bound as a parameter.
				if(tgIDs.length()>0){
					sql = "select id,status,usingTermID from ordermain where isclosed = 0 AND  tableid IN ("+tgIDs+")";
				}else{
					sql = "select id,status,usingTermID from ordermain where isclosed = 0 AND  tableid  = ?";
					sqlArgs = new String[]{String.valueOf(ti.getTableID())};
				}
			}else{
				sql = "select id,status,usingTermID from ordermain where isclosed = 0 AND  tableid  = ?";
				sqlArgs = new String[]{String.valueOf(ti.getTableID())};
			}
			items = dao.queryRaw(sql, new DataType[]{DataType.LONG, DataType.LONG, DataType .LONG}, sqlArgs);
			for(Object[] item : items){
				orderid = (Long)item[0];
				status = (Long)item[1];
				usingTermID = (Long)item[2];
			}
			// orderid stays −1 when no row matched, which leads to creating a new order.
			if(orderid>0){
				if(status==null) status=0l;
				if(usingTermID==null) usingTermID=0l;
				status = BitUtils.setBit(status,Order.TS_IS_LOCKED);
				DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_STATUS_TO_DB,new Triple<Long,Long,Long>(orderid,status,usingTermID));
				return new OrderInfo(orderid,OrderStatus.NORMAL);
			}
			Long newOrderID = createOrder( ti );
			return new OrderInfo(newOrderID,OrderStatus.NEW);
		} catch (Exception e) {
			// the query itself failed
			if(items==null) return null;
			try{
				Long newOrderID = createOrder( ti );
				return new OrderInfo(newOrderID,OrderStatus.NEW);
			}catch (Exception ee){}
		}finally{
			if(items!=null){
				try {
					items.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	/**
	 * Creates a table-type order locked to the requesting terminal, named by the table id or by
	 * its table group name in HK mode. It adds the service charge and saves it, returning the new
	 * id from DBService or −1 on failure.
	 */
	private Long createOrder(TableInfo ti) {
		
		Order newOrder = new Order();
		newOrder.startTime = new Date();
		newOrder.tableID = ti.getTableID();
		newOrder.tableName = ti.getTableID();
		newOrder.startByStaffID = ti.getEmployee().recordID;
		newOrder.startByStaffName = ti.getEmployee().FirstName;
		newOrder.orderType=new Long(Order.TABLE_TYPE);
		newOrder.startByTermID = ti.getTermID().intValue();
		newOrder.isClosed=false;
		newOrder.status=0l;
		Long usingTermID = ti.termID.longValue();
		newOrder.usingTermID=usingTermID.intValue();
		newOrder.status = BitUtils.setBit(newOrder.status,Order.TS_IS_LOCKED);


		// The guest-cover bit starts set when no guest count is needed, so the count prompt is
		// skipped.
		newOrder.setStatusBit(Order.STATUS_GUEST_COVER_SET,!NEED_GUEST_COUNT);
		if(ePOSApplication.isHKNew()) {
			String tgName = TableGroupManager.getInstance().getTGName(ti.getTableID());
			if (tgName.length() > 0) {
				newOrder.tabName = tgName;
			}
		}
		newOrder.addSC();
		try {
			return (Long)DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_TO_DB, new Triple<Order, Employee, Boolean>(newOrder,ti.getEmployee(), false));
		} catch (Exception e) {
			return -1l;
		}
	}
	/**
	 * JSON of the locally loaded order; a failed load gives the string "null".
	 */
	public String getOrder(String orderID, Long termID){
		return JSON.toJSONString(getLocalOrder(orderID,termID));
	}
	public String getHoldOrder(LoginInfo login){
		return JSON.toJSONString(getLocalHoldOrder(login));
	}
	/**
	 * Loads the staff member's held order, locks it to the logged-in terminal and refreshes its
	 * lines; any failure returns null.
	 */
	public Order getLocalHoldOrder(LoginInfo login){
		try {
			Order order = (Order) DBService.getInstance().execute(DBServiceType.GET_HOLD_ORDER, login.staffID);
			if(order!=null){
				order.setStatusBit(Order.TS_IS_LOCKED,true);
				DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_STATUS_TO_DB,new Triple<Long,Long,Long>(order.id,order.status,login.termID));
				order.updateItems();
			}
			return order;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Asks the server for open orders of the given type; failures are printed and an empty list is
	 * returned.
	 */
	public List<Order> getNetAllOrders(int type){
		List<Order> all = new ArrayList<Order>();
		try{
			try{
				List<Order> allTab =  WSClient.getInstance().execClientList("ORDER_GET_TYPE_OPEN", ""+type, Order.class);
				if(allTab!=null && allTab.size()>0) all.addAll(allTab);
			}catch(Exception e){
				e.printStackTrace();
			}
		}finally{

		}
		return all;
	}
	/**
	 * Sums the line counts of both orders; an order whose count fails adds 0.
	 */
	public int getMergedPLUCount(long id1,long id2){
		return getPLULineCount(id1)+getPLULineCount(id2);
	}
	/**
	 * Counts orderitem rows for the order with a raw query; the count stays 0 when the query
	 * fails.
	 */
	public int getPLULineCount(long id){
		int results = 0;
		GenericRawResults<Object[]> items=null;
		String sql = "select COUNT(id) from orderitem where orderid = "+id;
		try {
			items = DAO.getInstance().getDao(Order.class).queryRaw(sql, new DataType[]{DataType.INTEGER});
			for(Object[] item : items){
				results = (Integer)item[0];
			}
		} catch (Exception e) {
		}finally{
			try {
				if(items!=null) items.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return results;
	}
	/**
	 * Outside HK mode, and unless the type is RECALL_ALL_TYPE, only open bar tabs that have a tab
	 * name are listed. Otherwise every open order is listed; a failure gives what was gathered,
	 * usually an empty list.
	 */
	public List<Order> getAllOrders(int type){
		List<Order> all = new ArrayList<Order>();
		try{
			QueryBuilder<Order, Long> orderQB = DAO.getInstance().getDao(Order.class).queryBuilder();
			if(!ePOSApplication.isHKNew() && type!= RecallCheckFunction.RECALL_ALL_TYPE){
				orderQB.where().isNotNull("tabname").and().eq("ordertype",Order.BAR_TAB_TYPE).and().eq("isClosed", false);
			}else{
				orderQB.where().eq("isClosed", false);
			}
			List<Order> allTab = orderQB.query();
			all.addAll(allTab);
		}catch(Exception e){
			e.printStackTrace();
		}finally{

		}
		return all;
	}
	/**
	 * Loads an order with its lines, taxes, tickets, void logs, tenders and financials from the
	 * local database. Tenders and other financials are told apart by isTender. The order is then
	 * locked to termID and the lock is written back. A non-numeric id, a missing order or any
	 * other error returns null.
	 */
	public Order getLocalOrder(String orderID, Long termID){

		try {
			long id = Long.valueOf(orderID).longValue();
			Order order = (Order)DAO.getInstance().getDao(Order.class).queryForId(id);
			order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
			order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
			order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
			if(order.status==null) order.status=new Long(0);
			order.voids = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
			order.payVoids = DAO.getInstance().getDao(OrderPayVoidLog.class).queryForEq("orderid", order.id);
			payMap.clear();
			payMap.put("orderid", order.id);
			payMap.put("isTender",true);
			order.orderTenders = (List<OrderTender>)DAO.getInstance().getDao(OrderTender.class).queryForFieldValues(payMap);
			payMap.put("isTender",false);
			order.orderFinancials = (List<OrderFinancial>)DAO.getInstance().getDao(OrderFinancial.class).queryForFieldValues(payMap);
			order.setStatusBit(Order.TS_IS_LOCKED,true);
			DBService.getInstance().execute(DBServiceType.UPDATE_ORDER_STATUS_TO_DB,new Triple<Long,Long,Long>(id,order.status,termID));
			order.updateItems();
			return order;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Orders lines by ascending recordTime; every line compared must have a recordTime, otherwise
	 * compareTo throws.
	 */
	private static Comparator<Orderitem> recordTimeComparator = new Comparator<Orderitem>(){
		@Override
		public int compare(Orderitem ar, Orderitem br) {
			return ar.recordTime.compareTo(br.recordTime);
		}
	};


}

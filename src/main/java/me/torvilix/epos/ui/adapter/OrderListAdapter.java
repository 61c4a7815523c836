/*
 * Turns the current order into the rows of a RecyclerView: item lines first, then financial lines,
 * tenders, tickets, an optional account row and a split-pay text line. All of these sit in one
 * static list that every instance shares. updateList rebuilds that list, picking one of three ways
 * to lay out items from showOperator, isHKNew and whether the order has promotions. Binding
 * branches on kiosk mode and on each row's type. Clicks toggle a row's position in
 * ePOSApplication.selectedPositions and make a selected Orderitem the target for modifiers.
 */
package me.torvilix.epos.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Account;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.OIComparator;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.modifier.ModifierManager;
import me.torvilix.epos.utils.BitUtils;

public class OrderListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public String TAG = "ListADAPTER";
    /**
     * Static and untyped, so it holds rows of several types and is shared by every adapter
     * instance. getItemCount, getItem and both bind methods read it, so updateList must fill it
     * before rows are bound.
     */
    private static final List datas = new ArrayList<>(10);
    /**
     * Static switch for the per-employee view: items keep the order's own sequence, are sorted by
     * cc and get a waiter header with name and time.
     */
    public static boolean showOperator = false;
    private final OIComparator c = new OIComparator();
    /**
     * Formats record times as hours and minutes, both in the barcode column and in the waiter
     * header.
     */
    private final DateFormat HF = new SimpleDateFormat("HH:mm");
    private final EmpComparator cmp = new EmpComparator();
    private final PromotionComparator pc = new PromotionComparator();
    private final ConsolidateComparator cc = new ConsolidateComparator();

    /**
     * Returns the live static list itself, so callers see every later rebuild and any change they
     * make shows up in the adapter.
     */
    public static List getOrderList(){
        return datas;
    }

    // the first item of each run by one employee gets the record time of the run's last item
    private void processTime(List<Orderitem> orderitems){
        // Starting at -1 makes the first item open a new run. Only adjacent items form a run, so
        // the caller sorts the list first. For employees A 10:00, A 10:05, B 10:07, A 10:09, the
        // first A gets 10:05, B gets 10:07 and the last A gets 10:09.
        long currentId = -1;
        Orderitem lastItem = null;
        for (int i = 0; i < orderitems.size(); i++) {
            Orderitem orderitem = orderitems.get(i);
            if( orderitem.employee_id == currentId ){
                // Only the run's first item is updated, which is the row whose waiter header is
                // shown when binding.
                lastItem.lastRoundTime = orderitem.recordTime;
            }else{
                currentId = orderitem.employee_id;
                orderitem.lastRoundTime = orderitem.recordTime;
                lastItem = orderitem;
            }
        }
    }

    /**
     * Rebuilds the rows in a fixed section order: items, financials, tenders, tickets, account,
     * split line. Items therefore always come before any other row type, which the waiter-header
     * code relies on when it casts the previous row.
     */
    public void updateList(final Order order){
        order.updateItems();
        datas.clear();
        List<Orderitem> oiList = buildTree(order);
        Log.e("PCPC", "has promotion ? " + order.hasPromotion() );
        // Promotion orders keep the sequence their builder produced. Otherwise items are sorted by
        // cc and each employee run gets its time.
        if( showOperator && !order.hasPromotion() ){
            Collections.sort(oiList, cc);
            processTime(oiList);

        }
        datas.addAll(oiList);

        datas.addAll(order.orderFinancials);
        datas.addAll(order.orderTenders);
        datas.addAll(order.ordertickets);
        // vipID is split on commas and its first field is read as the account's id. A parse or
        // lookup failure is only printed, and the order is then shown without an account row.
        if( order.vipID!=null){
            try {
                String vip = order.vipID;
                String[] data = vip.split(",");
                Account acc = (Account)DAO.getInstance().getDao(Account.class).queryForId(Long.parseLong(data[0]));
                datas.add(acc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Shows the amount per share. A split amount of 30 with splitinput 3 gives "Split:3/"
        // followed by the currency symbol and 10 in the currency's format.
        if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
            datas.add("Split:"+order.splitinput+"/"+ePOSApplication.currency.getSymbol()+
                    ePOSApplication.currency.getDF().format(order.getSplitAmt()/order.splitinput));
        }
    }

    /**
     * Works on a copy so that order.orderitems keeps its own sequence. After sorting by pc,
     * promotion-main items come first. Each top-level item (modifierLevel <= 0) is followed by its
     * sub-items from getSubitem(order.orderitems), so modifier lines appear only under their
     * parent.
     */
    private List<Orderitem> _buildProTree(Order order){
        List<Orderitem> _oiList = new ArrayList<>();

        List tmpList = new ArrayList();
        tmpList.addAll(order.orderitems);
        Collections.sort(tmpList, pc );
        for( int i = 0; i < tmpList.size(); i++ ){
            Orderitem orderitem = (Orderitem)tmpList.get(i);
            if( orderitem.modifierLevel <= 0 ){
                _oiList.add(orderitem);
                _oiList.addAll( orderitem.getSubitem(order.orderitems) );
            }
        }
        return _oiList;
    }

    /**
     * Keeps the order's own sequence. Each top-level item is followed by the result of
     * getSubitem().
     */
    private List<Orderitem> _buildTree(Order order){
        List<Orderitem> _oiList = new ArrayList<>();

        List oItems = order.orderitems;
        for( int i = 0; i < oItems.size(); i++ ){
            Orderitem orderitem = (Orderitem)oItems.get(i);
            if( orderitem.modifierLevel <= 0 ){
                _oiList.add(orderitem);
                _oiList.addAll( orderitem.getSubitem() );
            }
        }
        return _oiList;
    }

    // saved items without modifiers that share PLU, discount and price are merged into one line
    private List<Orderitem> _buildTreeCon(Order order){
        // Keys "P"+itemID+"D"+discID group items that can merge. Lines that must stay alone are
        // stored under "T"+itemIndex.
        List<Orderitem> _oiList = new ArrayList<>();
        List oItems = order.orderitems;
        HashMap<String, Orderitem> map = new HashMap<>();
        for( int i = 0; i < oItems.size(); i++ ){
            Orderitem orderitem = (Orderitem)oItems.get(i);
            String tag = "P"+orderitem.itemID + "D"+orderitem.discID;
            if( orderitem.modifierLevel == 0 ){
                // Lines with sub-items, new or unsaved lines (id null), and every line in isHKNew
                // mode are never merged.
                if( orderitem.getSubitem().size() > 0 || orderitem.isNewItem || orderitem.id == null || ePOSApplication.isHKNew() ){
                    map.put("T"+orderitem.itemIndex, orderitem);
                }else{
                    if (map.containsKey(tag)) {
                        Orderitem exist = map.get(tag);
                        // Prices must match exactly. Otherwise the line stays separate under its
                        // own T key, and the first line keeps the P key.
                        if( orderitem.price.doubleValue() == exist.price.doubleValue() ){
                            // Adds to the merged copy, never to an original. Two saved lines of
                            // the same PLU, no discount and price 2.00, with qty 1 and 2, become
                            // one line of qty 3 whose items list holds both originals.
                            exist.qty+=orderitem.qty;
                            exist.items.add(orderitem);
                        }else{
                            map.put("T"+orderitem.itemIndex, orderitem);
                        }
                    } else {
                        // The first line for a key is stored as a fresh copy, so later merges
                        // leave the first line's qty untouched. The original goes into the copy's
                        // items list.
                        Orderitem item = new Orderitem();
                        ObjectUtils.restrictFieldCopy(orderitem, item);
                        item.items.add(orderitem);
                        map.put(tag, item);
                    }
                }
            }
        }

        // HashMap values come in no defined order, so the list is sorted with cc below.
        Collection<Orderitem> items = map.values();
        for (Orderitem item : items) {
            Log.e("SSP", "checking oi " + item.name + " " + item.items.size());
            _oiList.add(item);
            _oiList.addAll(item.getSubitem());
        }
        if( !order.hasPromotion()){
            Collections.sort(_oiList, cc);
        }

        return _oiList;
    }

    /**
     * The per-employee view and isHKNew use the plain tree. Otherwise promotion orders use the
     * promotion-first tree and all other orders the merged tree.
     */
    private List<Orderitem> buildTree(Order order){
        if( showOperator || ePOSApplication.isHKNew() ){
            return _buildTree(order);
        }else{
            return order.hasPromotion() ?  _buildProTree(order) : _buildTreeCon(order);
        }
    }

    public void updateList(){
        updateList(ePOSApplication.getCurrentOrder());
    }

    public Object getItem(int pos){
        return datas.get(pos);
    }

    /**
     * The clicked view's tag is the row's back container, and that container's tag is the position
     * as text; both are set while binding. Nothing happens when selectedPositions is null, and any
     * error is only logged.
     */
    @Override
    public void onClick(View v) {
        try{
            View container = (View)v.getTag();
            int pos = Integer.parseInt(container.getTag().toString());
            Log.e("EPOS", " selected pos  "+pos );
            if( ePOSApplication.selectedPositions != null){
                // The boxed Integer makes contains and remove work by value; on a List,
                // remove(int) would remove by index instead.
                if(ePOSApplication.selectedPositions.contains(new Integer(pos))){
                    // Unselecting any row clears the modifier target, even if another row is still
                    // selected.
                    ePOSApplication.modifierCallingOI.clear();
                    ePOSApplication.selectedPositions.remove(new Integer(pos));
                    container.setBackgroundResource(R.color.transparent);
                }else{
                    Log.e("EPOS", "select "+pos );
                    ePOSApplication.selectedPositions.add(new Integer(pos));
                    try{
                        Object o = getItem(pos);
                        if( o instanceof Orderitem){
                            // Selecting an Orderitem makes it the only modifier target and the
                            // last item touched. Other row types are selected without changing
                            // either.
                            ePOSApplication.modifierCallingOI.clear();
                            ePOSApplication.modifierCallingOI.add((Orderitem)o);
                            ePOSApplication.lastOI=(Orderitem)o;
                        }
                    }catch (Exception e){
                        Log.e("EPOS", "select error "+e.getMessage() );
                    }
                    // Click selection turns the row red. A later rebind repaints it through
                    // updateSelected.
                    container.setBackgroundResource(R.color.table_red);
                }
            }
        }catch (Exception e){
            Log.e("EPOS", "select error "+e.getMessage() );
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row type uses the same layout. Ids the layout lacks come back null from
        // findViewById, hence the null checks on vgWaiter.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.orderlist_gp, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if( ePOSApplication.KIOSK_MODE)
            onBindViewHolderKK(holder, position);
        else
            onBindViewHolderPOS(holder, position);
    }

    /**
     * Views are recycled, so each branch resets the visibility, text and colours it uses.
     * modHolder and vgWaiter start hidden for that reason. The context from
     * ePOSApplication.currentActivity is used only to resolve colours.
     */
    public void onBindViewHolderPOS(final RecyclerView.ViewHolder viewHolder, final int position) {
        final Object o = datas.get(position);
        Context context = ePOSApplication.currentActivity;
        final ViewHolder holder = (ViewHolder) viewHolder;
        holder.modHolder.setVisibility(View.GONE);
        if( holder.vgWaiter != null ) {
            holder.vgWaiter.setVisibility(View.GONE);
        }
        // The account row is yellow and gets no position tag or click listener. It is not a
        // String, so the chain below skips it and it falls through to updateSelected.
        if( o instanceof Account){
            Account acc = (Account)o;
            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setText("");
            holder.barcode.setText("");
            holder.name.setText(acc.Name + " " + acc.AccountNumber);
            holder.name.setTextColor(Color.YELLOW);
            holder.barcode.setTextColor(Color.YELLOW);
            holder.total.setText("");
        }
        // Only the split-pay line is a String row. It is centred to width 40 and shown in green.
        if( o instanceof String){
            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setText("");
            holder.barcode.setText("");
            holder.name.setText(StringUtil.centerAdjust((String)o, 40));
            holder.name.setTextColor(Color.GREEN);
            holder.total.setText("");
        }else if( o instanceof Orderitem ){

            Orderitem orderitem = (Orderitem)o;

            try {
                holder.tvEmployeeName.setText(orderitem.employee_name);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if( orderitem.discID > 0 ){
                holder.discHolder.setVisibility(View.VISIBLE);
            }else{
                holder.discHolder.setVisibility(View.GONE);
            }

            // Saved lines are white and new lines green. Refund and modifier colours further down
            // override this.
            if( !orderitem.isNewItem ){
                holder.qty.setTextColor(Color.WHITE);
                holder.name.setTextColor(Color.WHITE);
                holder.barcode.setTextColor(Color.WHITE);
                holder.total.setTextColor(Color.WHITE);
                holder.modName.setTextColor(Color.WHITE);
            }else{
                holder.qty.setTextColor(Color.GREEN);
                holder.name.setTextColor(Color.GREEN);
                holder.barcode.setTextColor(Color.GREEN);
                holder.total.setTextColor(Color.GREEN);
                holder.modName.setTextColor(Color.GREEN);
            }

            PLU item = DataSource.getItem(orderitem.itemID);
            // Modifier lines (level not 0) get an indent with their whole qty. A level-1 line of
            // qty 2 named Cheese reads "  * 2 Cheese".
            String orderName = (orderitem.modifierLevel == 0 ?  "":"  * "+(int)orderitem.qty+" ")+ orderitem.name;
            // A line of weight 0.5 whose PLU price is 3.20 gets "(0.5kg x 3.20)" appended, with
            // the price in the currency's format.
            if(orderitem.weight>0 ){
                // append weight and unit price
                orderName+="("+orderitem.weight+"kg x "+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item))+")";
            }
            holder.name.setText(orderName);
            // The barcode column is hidden, not removed, when there is no barcode or in HK2 mode.
            if (item != null && item.barCode != null  && !ePOSApplication.isHK2()) {
                holder.barcode.setVisibility(View.VISIBLE);
                holder.barcode.setText(item.barCode);
            } else {
                holder.barcode.setVisibility(View.INVISIBLE);
                holder.barcode.setText("");
            }
            // In HK mode with the per-employee view, the barcode column shows the line's record
            // time instead.
            if( ePOSApplication.isHK() && showOperator){
                holder.barcode.setVisibility(View.VISIBLE);
                holder.barcode.setText(HF.format(orderitem.recordTime));
            }

            // The total is always the gross price times qty, and any discount is shown separately.
            if( orderitem.discID > 0 ){
                holder.total.setText("" + ePOSApplication.currency.getDF().format(orderitem.price*orderitem.qty));
                double discAmount = orderitem.discAmount;
                // A merged line from _buildTreeCon has originals in its items list, so its
                // discount is the sum of theirs.
                if( orderitem.items.size()>0){
                    discAmount=0;
                    for( int i=0; i<orderitem.items.size();i++){
                        discAmount+=orderitem.items.get(i).discAmount;
                    }
                }
                holder.discAmount.setText("" + ePOSApplication.currency.getDF().format(discAmount));
                holder.discName.setText(orderitem.discName +((orderitem.remark!= null && orderitem.remark.length()>0)?" "+orderitem.remark : "" ));
            }else{
                holder.total.setText("" + ePOSApplication.currency.getDF().format(orderitem.price*orderitem.qty));
            }

            holder.modHolder.setVisibility(View.GONE);
            // Only top-level lines show qty in its own column. Modifier lines carry it in the name
            // and hide a zero total.
            if( orderitem.modifierLevel == 0 ){
                holder.qty.setText(getQty(orderitem.qty));
            }else{
                holder.qty.setText("");
                if( orderitem.price == 0 ){
                    holder.total.setText("");
                }
                if( orderitem.qty > 1 ){
                    // For a qty above 1 the name is rewritten as "  * 2 x Cheese", which replaces
                    // the text set earlier, including any weight suffix.
                    holder.name.setText("  * "+getQty(orderitem.qty) +" x " + orderitem.name );
                }
                // A modifier with its own sub-items shows them as one indented text from
                // ModifierManager, except in promotion sets.
                if( orderitem.getSubitem().size() > 0 && (!orderitem.checkStatus(Orderitem.PROMOTION_SET)) ){
                    holder.modHolder.setVisibility(View.VISIBLE);
                    String m = ModifierManager.getInstance().getTextMods(orderitem);
                    String _m = "     > "+m;
                    holder.modName.setText(_m);
                }else{
                    holder.modHolder.setVisibility(View.GONE);
                }
            }
            // The tag chain from clickable view to back to position string is what onClick reads.
            // The back tag must be reset on each bind because holders are reused.
            holder.name.setTag(holder.back);
            holder.back.setTag(""+position);
            holder.name.setOnClickListener(this);

            holder.barcode.setTag(holder.back);
            holder.total.setTag(holder.back);
            holder.barcode.setOnClickListener(this);
            holder.total.setOnClickListener(this);


            if( orderitem.modifierLevel > 0 && !ePOSApplication.isHK()) {
                holder.name.setTextColor(context.getColor(R.color.material_yellow_500));
            }

            // Runs after every other colour choice, so refunded lines are red whatever their
            // state.
            if( orderitem.checkStatus(Orderitem.STATUS_REFUND)){
                int c = context.getColor(R.color.material_red_500);
                holder.qty.setTextColor(c);
                holder.name.setTextColor(c);
                holder.barcode.setTextColor(c);
                holder.discName.setTextColor(c);
                holder.discAmount.setTextColor(c);
                holder.total.setTextColor(c);
                holder.modName.setTextColor(c);
            }

            if( showOperator && holder.vgWaiter != null ){

                holder.vgWaiter.setVisibility(View.VISIBLE);
                try {
                    holder.tvTime.setText(HF.format(orderitem.lastRoundTime));
                } catch (Exception e) {e.printStackTrace();}

                holder.tvEmployeeName.setText(orderitem.employee_name);
                // The header shows only on the first row of an employee run, the row processTime
                // gave lastRoundTime. The previous row is surely an Orderitem because items come
                // first in the list. An error in the id comparison is swallowed and leaves the
                // header visible.
                if( position != 0 ){

                    Orderitem lastOrderItem = (Orderitem)datas.get(position - 1);
                    try {
                        if( orderitem.employee_id.longValue() == lastOrderItem.employee_id.longValue() ){
                            holder.vgWaiter.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {e.printStackTrace();}
                }
            }

        }else if( o instanceof OrderTender ){
            OrderTender ot = (OrderTender)o;
            holder.discHolder.setVisibility(View.GONE);

            holder.qty.setTextColor(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
            holder.total.setTextColor(Color.WHITE);
            holder.qty.setText("");
            // A tender with a serial number shows it in the barcode column.
            if( ot.sn != null && ot.sn.length() >0 ){
                holder.barcode.setVisibility(View.VISIBLE);
                holder.barcode.setText(ot.sn);
            }else{
                holder.barcode.setVisibility(View.INVISIBLE);
                holder.barcode.setText("");
            }
            holder.name.setText(ot.name);

            holder.back.setTag(""+position);
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.total));
            holder.name.setTag(holder.back);
            holder.back.setTag(""+position);
            holder.name.setOnClickListener(this);
        }else if( o instanceof OrderFinancial ){
            OrderFinancial ot = (OrderFinancial)o;

            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setTextColor(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
            holder.total.setTextColor(Color.WHITE);

            holder.qty.setText("");
            // A financial line's serial number appears in the discount area, except when its order
            // is charged to an account.
            if( ot.sn != null && ot.sn.length() >0 ){
                if( ot.order != null && ot.order.getStatusBit(Order.STATUS_CHARGE_ACCOUNT)){
                    holder.discHolder.setVisibility(View.GONE);
                }else{
                    holder.discHolder.setVisibility(View.VISIBLE);
                    holder.discName.setText(ot.sn);
                    holder.discAmount.setText("");
                }

            }else{
                holder.discHolder.setVisibility(View.GONE);
            }
           holder.barcode.setText("");
            holder.name.setText(ot.name);
            holder.back.setTag(""+position);
            // Totals are computed from the line's own order through calcTotal, not stored.
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.calcTotal(ot.order)));
            holder.name.setOnClickListener(this);
            holder.name.setTag(holder.back);
        }else if( o instanceof Orderticket ){
            // Tickets show their whole qty and line total and get no click listener.
            Orderticket ot = (Orderticket)o;
            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setTextColor(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
            holder.total.setTextColor(Color.WHITE);
            holder.qty.setText(""+ot.qty.intValue());
            holder.barcode.setText("");
            holder.name.setText(ot.productName);
            holder.back.setTag(""+position);
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.linetotal));

        }else if( o instanceof OrderTax ){
            OrderTax ot = (OrderTax)o;
            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setTextColor(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
            holder.total.setTextColor(Color.WHITE);
            holder.qty.setText("");

            holder.barcode.setText("");
            holder.name.setText(ot.name);
            holder.back.setTag(""+position);
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.total));
        }
        // Runs for every row, including unselectable ones, so a recycled view never keeps another
        // row's highlight.
        updateSelected(holder, position);
    }

    private void updateSelected(final ViewHolder holder, final int position) {
        if( ePOSApplication.selectedPositions != null){
            // Selected rows are painted blue here. This replaces the red set by onClick once the
            // row is rebound.
            if(ePOSApplication.selectedPositions.contains(position)){
                holder.back.setBackgroundResource(R.color.material_blue_600);
            }else{
                holder.back.setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * The kiosk view uses black text, renders the item name as HTML and gives modifier lines no
     * indent.
     */
    public void onBindViewHolderKK(final RecyclerView.ViewHolder viewHolder, final int position) {
        final Object o = datas.get(position);
        final ViewHolder holder = (ViewHolder) viewHolder;
        holder.modHolder.setVisibility(View.GONE);
        if( o instanceof String){
            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setText("");
            holder.barcode.setText("");
            holder.name.setText(StringUtil.centerAdjust((String)o, 40));
            holder.name.setTextColor(Color.GREEN);
            holder.total.setText("");
        }else if( o instanceof Orderitem ){

            Orderitem orderitem = (Orderitem)o;
            if( orderitem.discID > 0 ){
                holder.discHolder.setVisibility(View.VISIBLE);
            }else{
                holder.discHolder.setVisibility(View.GONE);
            }
            holder.qty.setTextColor(Color.BLACK);
            holder.name.setTextColor(Color.BLACK);
            holder.barcode.setTextColor(Color.BLACK);
            holder.total.setTextColor(Color.BLACK);

            String text = orderitem.name;
            holder.name.setText(Html.fromHtml(text));

            PLU item = DataSource.getItem(orderitem.itemID);
            if (item != null && item.barCode != null ) {
                holder.barcode.setText(item.barCode);
            } else {
                holder.barcode.setText("");
            }
            if( orderitem.discID > 0 ){
                holder.total.setText("" + ePOSApplication.currency.getDF().format(orderitem.price*orderitem.qty));
                // Unlike the POS view, this shows the line's own discAmount without summing merged
                // lines.
                holder.discAmount.setText("" + ePOSApplication.currency.getDF().format(orderitem.discAmount));
                holder.discName.setText(orderitem.discName);
            }else{
                double total = (orderitem.price*orderitem.qty);
                holder.total.setText("" + ePOSApplication.currency.getDF().format(total));
            }

            if( orderitem.modifierLevel == 0 ){
                holder.qty.setText(getQty(orderitem.qty));
            }else{
                holder.qty.setText("");
                if( orderitem.price == 0 ){
                    holder.total.setText("");
                }
                if( orderitem.qty > 1 ){
                    holder.name.setText(getQty(orderitem.qty) +" x " + orderitem.name );
                }
                if( orderitem.getSubitem().size() > 0 ){
                    holder.modHolder.setVisibility(View.VISIBLE);
                    String m = ModifierManager.getInstance().getTextMods(orderitem);
                    holder.modName.setText(m);
                }else{
                    holder.modHolder.setVisibility(View.GONE);
                }
            }
            holder.name.setTag(holder.back);
            holder.back.setTag(""+position);
            holder.name.setOnClickListener(this);

            holder.barcode.setTag(holder.back);
            holder.total.setTag(holder.back);
            holder.barcode.setOnClickListener(this);
            holder.total.setOnClickListener(this);


            // Promotion-set lines always show the discount area. They append " *Promoted" to an
            // existing discount name, or show it alone with no amount.
            if( BitUtils.getBit(orderitem.status, Orderitem.PROMOTION_SET) ){
                holder.discHolder.setVisibility(View.VISIBLE);
                if( orderitem.discID > 0 ){
                    holder.discName.setText(holder.discName.getText() +" *Promoted");
                }else{
                    holder.discName.setText(" *Promoted");
                    holder.discAmount.setText("");
                }
            }
        }else if( o instanceof OrderTender ){
            OrderTender ot = (OrderTender)o;
            holder.discHolder.setVisibility(View.GONE);

            holder.qty.setTextColor(Color.BLACK);
            holder.name.setTextColor(Color.BLACK);
            holder.total.setTextColor(Color.BLACK);
            holder.qty.setText("");
            holder.barcode.setText("");
            holder.name.setText(ot.name);
            holder.back.setTag(""+position);
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.total));
        }else if( o instanceof OrderFinancial ){
            OrderFinancial ot = (OrderFinancial)o;

            holder.discHolder.setVisibility(View.GONE);
            holder.qty.setTextColor(Color.BLACK);
            holder.name.setTextColor(Color.BLACK);
            holder.total.setTextColor(Color.BLACK);

            holder.qty.setText("");
            holder.barcode.setText("");
            holder.name.setText(ot.name);
            holder.back.setTag(""+position);
            // Totals here come from the current order rather than the line's own order.
            holder.total.setText(""+ePOSApplication.currency.getDF().format(ot.calcTotal(ePOSApplication.getCurrentOrder())));
        }else{
            // Tickets, taxes and the account row are bound as in the POS view, in the kiosk's black.
            onBindViewHolderPOS(viewHolder, position);
            // Set after delegating, so the kiosk's black overrides the POS colours. The white or
            // green of the item colours are not reached on this path.
            holder.qty.setTextColor(Color.BLACK);
            holder.name.setTextColor(Color.BLACK);
            holder.barcode.setTextColor(Color.BLACK);
            holder.total.setTextColor(Color.BLACK);
        }
        updateSelected(holder, position);

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Whole quantities show without decimals: 2.0 gives "2" while 1.5 gives "1.5".
     */
    private String getQty(double q){
        int qty = (int)q;
        if( q == qty )
            return ""+qty;
        else
            return ""+q;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position.
        return 0;
    }

    /**
     * Orders by employee id, then by record time within one employee.
     */
    class EmpComparator implements Comparator<Orderitem> {
        @Override
        public int compare(Orderitem lhs, Orderitem rhs) {
            if( lhs.employee_id.longValue() == rhs.employee_id.longValue() ){
                return lhs.recordTime.compareTo(rhs.recordTime);
            }
            return lhs.employee_id.compareTo(rhs.employee_id);
        }
    }

    class PromotionComparator implements Comparator<Orderitem> {
        @Override
        public int compare(Orderitem lhs, Orderitem rhs) {
            // The prefix puts promotion-main items ("AA") before all others ("ZZ"). Within a
            // group, itemIndex is compared as text after StringUtil.rightAdjust to width 5 with
            // "0".
            String l = lhs.checkStatus(Orderitem.PROMOTION_MAIN) ? "AA"+StringUtil.rightAdjust(""+lhs.itemIndex, 5, "0") : "ZZ"+StringUtil.rightAdjust(""+lhs.itemIndex, 5, "0");
            String r = rhs.checkStatus(Orderitem.PROMOTION_MAIN) ? "AA"+StringUtil.rightAdjust(""+rhs.itemIndex, 5, "0") : "ZZ"+StringUtil.rightAdjust(""+rhs.itemIndex, 5, "0");
            Log.e("PCPC", " "+l+"-"+lhs.name +" : "+r+"-"+rhs.name);
            return l.compareTo(r);
        }
    }

    /**
     * Saved lines (id set) come first by id. Unsaved lines follow by itemIndex. For ids 4 and 9
     * and unsaved indexes 2 and 1, the order is 4, 9, index 1, index 2.
     */
    class ConsolidateComparator implements Comparator<Orderitem> {
        @Override
        public int compare(Orderitem lhs, Orderitem rhs) {

            if( lhs.id != null && rhs.id != null ){
                return lhs.id.compareTo(rhs.id);
            }
            if( lhs.id == null && rhs.id == null ){
                return lhs.itemIndex.compareTo(rhs.itemIndex);
            }
            if( lhs.id == null ){
                return 1;
            }else{
                return -1;
            }

        }
    }

    class ItemComparator implements Comparator<Orderitem> {
        @Override
        public int compare(Orderitem lhs, Orderitem rhs) {
            return lhs.itemID.compareTo(rhs.itemID);
        }
    }

    /**
     * Holds the row's views, looked up once per inflated layout. vgWaiter, tvEmployeeName and
     * tvTime may be null if the layout lacks those ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView qty;
        public TextView name;
        public TextView barcode;
        public TextView total;
        public ViewGroup back;

        public ViewGroup discHolder;
        public TextView discName;
        public TextView discAmount;

        public ViewGroup modHolder;
        public TextView modName;

        public ViewGroup vgWaiter;
        public TextView tvEmployeeName;
        public TextView tvTime;

        public ViewHolder(View View) {
            super(View);
            qty = (TextView)View.findViewById(R.id.qty);
            name = (TextView)View.findViewById(R.id.name);
            barcode = (TextView)View.findViewById(R.id.barcode);
            total = (TextView)View.findViewById(R.id.total);

            back = (ViewGroup)View.findViewById(R.id.viewback);

            discHolder = (ViewGroup)View.findViewById(R.id.discholder);
            discName = (TextView)View.findViewById(R.id.discname);
            discAmount = (TextView)View.findViewById(R.id.disctotal);

            modHolder =  (ViewGroup)View.findViewById(R.id.vgModHolder);
            modName = (TextView)View.findViewById(R.id.tvModName);

            vgWaiter = (ViewGroup)View.findViewById(R.id.vgWaiter);
            tvEmployeeName = (TextView)View.findViewById(R.id.tvEmpName);
            tvTime = (TextView)View.findViewById(R.id.tvTime);
        }
    }

}

package me.torvilix.epos.stock;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.StockQty;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.WSServer;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks stock quantities for items whose PLU has limitQty set, keeping them in an in-memory list
 * of StockQty. On the server role the list comes from the local database, and each change is
 * written back, broadcast to clients through WSServer and announced locally. On a client the list
 * is fetched with STOCK_GET_ALL, and changes are sent as STOCK_SET requests. A QtyChanged event on
 * the EventBus signals a change, and updateBtns turns quantities into button labels. Holding an
 * item button for more than two seconds opens a dialog that sets its quantity outright.
 */
public class StockManager {
    /**
     * Starts empty, and every load path swaps a null result for an empty list, so the field is
     * never null; loads replace the whole list, sometimes from AsyncTask background threads.
     */
    private List<StockQty> stockList = new ArrayList<StockQty>();
    private static StockManager instance;
    public static StockManager getInstance(){
        if(instance == null){
            instance = new StockManager();
        }
        return instance;
    }

    public void setLongClick(Long itemid, View btn){
        // The listener returns false so the button's normal press and click handling still runs;
        // it only watches for the release.
        btn.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (btn.getOnFocusChangeListener() == null && view.isPressed()) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The press length comes from the event timestamps: down at 1000 ms and up
                        // at 3500 ms gives 2500, which is above 2000, so the dialog opens.
                        if ((motionEvent.getEventTime() - motionEvent.getDownTime())>2000) {
                            showInputPLUQtyDialog(itemid);
                        }
                    }
                }
                return false;
            }
        });
    }
    public void showInputPLUQtyDialog(final long itemid){
        if(!isStock(itemid)){
            return;
        }

        // The activity in front is the dialog's context, so it has to be set when a long press
        // happens.
        final BaseActivity ac = ePOSApplication.currentActivity;
        final EditText taskEditText = new EditText(ac);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTextSize(30f);
        FrameLayout container = new FrameLayout(ac);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.leftMargin = 50;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);

        FrameLayout container1 = new FrameLayout(ac);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params1.topMargin = 50;
        params1.leftMargin = 50;
        TextView tv = new TextView(ac);
        tv.setTextSize(30);
        tv.setText(UIManager.getString(R.string.input_qty));
        tv.setLayoutParams(params1);
        container1.addView(tv);
        final AlertDialog dialog = new AlertDialog.Builder(ac)
                .setCustomTitle(container1)
                .setView(container)
                .setPositiveButton(UIManager.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The input is numeric only, and an empty field is ignored.
                        // forceQty=true sets the value absolutely and does not subtract.
                        String text = taskEditText.getText().toString();
                        if (text.isEmpty()) {
                            return;
                        }
                        long qty = Long.parseLong(text);
                        // notify=true also posts QtyChanged when this device is the server.
                        updateQty(itemid, qty, true, true);
                    }
                })
                .setNegativeButton(UIManager.getString(R.string.CANCEL), null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog's buttons exist only once it is shown, so their text size is set in the show
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
            }
        });
        taskEditText.requestFocus();
        dialog.show();
    }

    public void init(){
        // The server reads its own database in the background and posts QtyChanged back on the
        // main thread; a client asks the server instead.
        if(ePOSApplication.IS_SERVER) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    loadData();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    bcQtyEvent();
                }
            }.execute();
        }else {
            loadFromServer();
        }
    }
    public void updateStockFromServer(){
        loadFromServer();
    }
    private void loadFromServer(){

        new AsyncTask<Void, Void, List<StockQty>>(){

            @Override
            protected List<StockQty> doInBackground(Void... voids) {
                // The background step writes stockList directly and returns null; onPostExecute
                // ignores its argument and reads the field. On a network error the previous list
                // stays in place.
                try {
                    stockList = WSClient.getInstance().execClientList("STOCK_GET_ALL", "", StockQty.class);
                    if(stockList == null){
                        stockList = new ArrayList<StockQty>();
                    }
                    Log.e("WEI", "get qty from server "+stockList.size());

                }catch (Exception e){
                    Log.e("WEI", "error ws "+e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<StockQty> jsonObject) {
                if(stockList == null){
                    stockList = new ArrayList<StockQty>();
                }
                bcQtyEvent();
            }
        }.execute();
    }
    public void updateNewQty(){

    }

    public void updateBtns(HashMap<PLU, Button> btns){
        for(PLU key : btns.keySet()){
            Button b = btns.get(key);
            if(b==null)
                continue;
            // Only items flagged limitQty show a count: 3.7 in stock shows as 3 after the int
            // cast, and 0 or less shows Out Of Stock.
            if(key.limitQty!=null&&key.limitQty){
                double qty = StockManager.getInstance().getQty(key.id);
                if(qty>0) {
                    b.setText(key.itemDesc + "\n" + (int)qty);
                }else {
                    b.setText(key.itemDesc + "\nOut Of Stock");
                }
            }else{
                b.setText(key.itemDesc);
            }
        }
    }

    public boolean isStock(long id){
        PLU plu = DataSource.getItem(id);
        // True only when the PLU exists, has limitQty set and has an entry in stockList, found by
        // a linear scan on each call.
        if(plu!=null&&plu.limitQty!=null&&plu.limitQty){
            for(int i=0;i<stockList.size();i++){
                StockQty sq = stockList.get(i);
                if(sq.itemID == id){
                    return true;
                }
            }
        }
        return false;
    }

    public double getQty(long id){
        if(isStock(id)){
            return getStockQty(id).itemQty;
        }
        // Untracked items report Double.MAX_VALUE, so a qty > 0 check treats them as in stock.
        return Double.MAX_VALUE;
    }

    public String getAllStockQty(){
        // Loads from the local database on the caller's thread when nothing is cached, then
        // serialises the whole list to JSON with fastjson.
        if(stockList.size()==0)
            loadData();
        return JSON.toJSONString(stockList);
    }

    private StockQty getStockQty(long id) {
        for (int i = 0; i < stockList.size(); i++) {
            StockQty sq = stockList.get(i);
            if (sq.itemID == id) {
                return sq;
            }
        }
        // A miss yields a fresh StockQty with item 0 and quantity 0 that is not added to the list;
        // updateLocalServer only gets here after isStock found a match, so it edits the live
        // entry.
        return new StockQty(0l, 0.0);
    }

    private void updateLocalServer(long itemid, double qty, boolean forceQty, boolean notify){
        try{
            StockQty sq = getStockQty(itemid);
            // With 10 in stock and qty 3, the forced path gives 3 and the unforced path gives 10 -
            // 3 = 7.
            if(forceQty){
                sq.itemQty = qty;
            }else {
                sq.itemQty = sq.itemQty - qty;
            }
            // The steps run in order: persist, push every quantity to connected clients, then
            // notify local listeners. An exception at any step is printed and skips the steps
            // after it.
            DBService.getInstance().execute(DBServiceType.UPDATE_STOCK_QTY, sq);
            WSServer.broadcastAllStockQty();
            if(notify)
                bcQtyEvent();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void updateNetServer(final long itemid, final double qty, final boolean forceQty, final boolean notify){

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The client sends the change to the server and changes nothing locally; the
                    // reply is read as a String and dropped, and errors are only logged.
                    WSClient.getInstance().execClient("STOCK_SET",
                            new StockUpdate(itemid, qty, forceQty), String.class);

                }catch (Exception e){
                    Log.e("WEI", "error ws "+e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * The shorter overloads always subtract, with forceQty false; this two-argument form also
     * notifies.
     */
    public void updateQty(long id, double qty){
        Log.e("WEI", "update "+id+" to "+qty);
        updateQty(id, qty, false, true);
    }
    public void updateQty(long id, double qty, boolean notify){
        Log.e("WEI", "update "+id+" to "+qty);
        updateQty(id, qty, false, notify);
    }
    public void updateQty(long id, double qty, boolean forceQty, boolean notify) {
        // Untracked items are ignored; tracked items are changed in place on the server, or sent
        // to it from a client.
        if(isStock(id)){
            if(ePOSApplication.IS_SERVER){
                updateLocalServer(id, qty, forceQty, notify);
            }else {
                updateNetServer(id, qty, forceQty, notify);
            }
        }
    }

    public void bcQtyEvent(){
        EventBus.getDefault().post(new QtyChanged());
    }
    private void loadData(){
        try {
            // Reads every StockQty row through the DAO; if this fails, the list becomes empty
            // rather than keeping its old contents.
            stockList = DAO.getInstance().getDao(StockQty.class).queryForAll();
            if(stockList == null){
                stockList = new ArrayList<>();
            }
            Log.e("WEI", "stock quantity is "+stockList.size());
        }catch (Exception e){
            stockList = new ArrayList<>();
        }
    }
}

/*
 * Shows a floating strip with one tile per configured till, coloured by whether that till answers
 * a ping. init parses the TILLS setting into Terminal objects and registers for EventBus. When
 * SHOW_NET_STATUS is set, init also starts a sweep every 30 seconds that pings each terminal, sets
 * its online flag and posts NetworkStatusUpdate. showStatus handles that post on the main thread:
 * it builds the window on first use and refreshes the adapter, which reads the same terminals list
 * the ping thread writes.
 */
package me.torvilix.epos.socketio.status;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.stealthcopter.networktools.Ping;
import com.yhao.floatwindow.FloatWindow;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.db.Terminal;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkStatusManager {
    List<Terminal> terminals = new ArrayList<Terminal>();

    TillAdapter ta = null;
    View root = null;
    ExecutorService pingService = null;
    private int x = 0;
    private int y = -50;

    private static NetworkStatusManager instance = null;
    public static NetworkStatusManager getInstance(){
        if(instance == null){
            instance = new NetworkStatusManager();
        }
        return instance;
    }
    public void init(){
        // TILLS holds entries separated by ';', each "name,address"; for "A,hostA;B" only A is
        // kept, because B has fewer than two fields.
        String tills = SettingUtils.getInstance().getSetting("TILLS");
        String[] tillArray = tills.split(";");
        for(int i=0;i<tillArray.length;i++){
            String[] items = tillArray[i].split(",");
            if(items.length < 2)
                continue;
            String ip = items[1];
            String name = items[0];
            String termID = "1";
            terminals.add(new Terminal(name, ip, termID));
        }
        // Registering is what lets showStatus receive the sweep's posts; EventBus throws when the
        // same object registers twice, so a second init call fails here.
        EventBus.getDefault().register(this);
        if(ePOSApplication.SHOW_NET_STATUS) {
            ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
            // Each sweep pings the terminals one at a time with a 2000 ms timeout, so N terminals
            // can take about 2N seconds; fixed-rate scheduling delays an overrunning sweep rather
            // than running two at once.
            service.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    for (int i = 0; i < terminals.size(); i++) {
                        Terminal t = terminals.get(i);
                        try {
                            boolean isup = Ping.onAddress(t.store).setTimeOutMillis(2000).doPing().isReachable;
                            t.online = isup;
                        } catch (UnknownHostException e) {
                            t.online = false;
                        }
                    }
                    EventBus.getDefault().post(new NetworkStatusUpdate());
                }
            }, 0, 30, TimeUnit.SECONDS);
        }
    }

    private void buildStatus(){
        root = LayoutInflater.from(ePOSApplication.context).inflate(R.layout.view_net_status, null);
        RecyclerView ll = (RecyclerView) root.findViewById(R.id.rvTill);
        // The span count equals the terminal count, which puts all tiles in one row. With no
        // terminals the span is zero and GridLayoutManager throws; showStatus catches this and
        // clears root, so the next update retries.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(ePOSApplication.context, terminals.size());
        ll.setLayoutManager(layoutManager);
        ta = new TillAdapter(terminals);
        ll.setAdapter(ta);
        // Places the strip near the right edge: with WIDTH 1280 and 3 terminals, x = 1280 - 4*40 -
        // 30 = 1090.
        x= ePOSApplication.WIDTH-(terminals.size()+1)*40-30;
        y = 10;
        try {
            FloatWindow.with(ePOSApplication.context)
                    .setView(root)
                    .setX(x)
                    .setY(y)
                    .setFilter(true, BaseActivity.class)
                    .build();
        }catch (Exception e){
            LogUtils.e("TZZFLOAT", "error "+e.toString());
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showStatus(NetworkStatusUpdate nsu){
        try {
            if(ePOSApplication.SHOW_NET_STATUS) {
                if(root==null)
                    buildStatus();

                if(ta!=null)
                    ta.notifyDataSetChanged();
                FloatWindow.get().show();
            }
        }catch (Exception e){
            LogUtils.e("TZZFLOAT", "error "+e.toString());
            root = null;
        }
    }

}

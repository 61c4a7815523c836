/*
 * A started (not bound) Android service. While it runs, it listens for ACTION_SEND broadcasts in
 * the default category. Each one's "DELIVERY_INFO" extra is parsed from JSON into a DeliveryInfo
 * with fastjson and posted on the default EventBus, where the delivery status managers receive it
 * on the main thread.
 */
package me.torvilix.epos.jdelivery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;

import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

public class DeliveryBroadcastService extends Service {

    String action = "bleep.epos.delivery";
    private BroadcastReceiver receiver;
    private final String TAG = "BroadcastService";

    public DeliveryBroadcastService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Missing extras or malformed JSON raise an exception here; it is printed and
                    // the broadcast is ignored.
                    Bundle bundle = intent.getExtras();
                    DeliveryInfo di = JSON.parseObject(bundle.getString("DELIVERY_INFO"), DeliveryInfo.class);
                    EventBus.getDefault().post(di);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registering in onCreate pairs with the unregister in onDestroy, so the receiver lives
        // exactly as long as the service.
        registerReceiver(receiver,
                filter);
        LogUtils.e("EEE", "i am registered");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        LogUtils.e("EEE", "i am destroyed");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

}

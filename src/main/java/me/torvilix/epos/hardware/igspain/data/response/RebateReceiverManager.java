/*
 * Receives the terminal's rebate response broadcast, parses its JSON extra as an
 * AuthorisationResponse, and hands it to the same finish method used for sales. The constructor
 * registers the receiver, so getInstance must run before the rebate request is answered. Each
 * extra instance registers again.
 */
package me.torvilix.epos.hardware.igspain.data.response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.igspain.CreditCardService4IGSP;

public class RebateReceiverManager extends BroadcastReceiver {

    private static RebateReceiverManager instance;

    public RebateReceiverManager(){
        register();
    }

    public static RebateReceiverManager getInstance(){
        if(instance == null)
            instance = new RebateReceiverManager();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            String json =
                    intent.getExtras()
                            .getString("com.comercia.pcl.api.v1.extra.data.JSON_RESPONSE");
            Log.e("SPSP", json);
            CreditCardService4IGSP.getInstance().finish(JSON.parseObject(json, AuthorisationResponse.class));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing. Registration is done by the constructor.
     */
    public void init(){};

    public void register(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.comercia.pcl.api.v1.action.REBATE_RESPONSE");
        ePOSApplication.context.registerReceiver(this, filter);
    }
}

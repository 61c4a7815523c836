/*
 * Receives the terminal's authorisation response broadcast, parses its JSON extra into an
 * AuthorisationResponse, and passes it to the card service's finish. The constructor registers the
 * receiver, so getInstance must be called before a response arrives. Each new instance registers
 * once more.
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

public class AuthorisationReceiverManager extends BroadcastReceiver {

    private static AuthorisationReceiverManager instance;

    public AuthorisationReceiverManager(){
        register();
    }

    public static AuthorisationReceiverManager getInstance(){
        if(instance == null)
            instance = new AuthorisationReceiverManager();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            String json =
                    intent.getExtras()
                            .getString("com.comercia.pcl.api.v1.extra.data.JSON_RESPONSE");
            Log.e("SPSP", json);
            AuthorisationResponse result = JSON.parseObject(json, AuthorisationResponse.class);
            CreditCardService4IGSP.getInstance().finish(result);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Does nothing. Registration happens when getInstance first constructs the receiver.
     */
    public void init(){};

    public void register(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.comercia.pcl.api.v1.action.AUTHORISATION_RESPONSE");
        ePOSApplication.context.registerReceiver(this, filter);
    }
}

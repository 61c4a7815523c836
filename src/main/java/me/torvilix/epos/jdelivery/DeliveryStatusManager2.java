/*
 * Another way to show delivery status, using a floating window built with the FloatWindow library.
 * The constructor only registers with the EventBus; unlike DeliveryStatusManager, the broadcast
 * service starts only when init is called. Each DeliveryInfo event rebuilds the window around a
 * single button and flashes it five times. Clicking the button shows a toast. The event's counts
 * are not read.
 */
package me.torvilix.epos.jdelivery;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.yhao.floatwindow.FloatWindow;

import java.util.concurrent.ExecutorService;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeliveryStatusManager2 {

    private static DeliveryStatusManager2 instance = null;

    View root = null;
    Button tvID = null;
    Button tvOND = null;
    String act = "com.waitlessmunch.MainActivity";
    public DeliveryStatusManager2(){
        EventBus.getDefault().register(this);
    }

    ExecutorService pingService= null;

    public static DeliveryStatusManager2 getInstance(){
        if(instance==null){
            instance = new DeliveryStatusManager2();
        }
        return instance;
    }
    public void init(){
        Intent intent = new Intent(ePOSApplication.context, DeliveryBroadcastService.class);
        ePOSApplication.context.startService(intent);
    }


    /**
     * Destroying any existing window first keeps a single window, since each event builds a new
     * one.
     */
    private void initStatus(){
        if(FloatWindow.get()!=null){
            FloatWindow.destroy();
        }

        Button toggleBtn = new Button(ePOSApplication.context);
        // The window is 200 wide, so with WIDTH 1080 it starts at x = 880 and sits against the
        // right edge, 20 from the top.
        int x = ePOSApplication.WIDTH - 200 ;
        LogUtils.e("EEE", " x is " + x);
        try {
            FloatWindow
                    .with(ePOSApplication.context)
                    .setView(toggleBtn)
                    .setX(x)
                    .setY(20)
                    .setHeight(260)
                    .setWidth(200)
                    .setFilter(true, BaseActivity.class)
                    .build();

            toggleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDelivery();
                }
            });
            // Build errors are dropped, so no window is shown for that event.
            FloatWindow.get().show();
        }catch(Exception e){

        }
    }

    public void startDelivery(){
        Toast.makeText(ePOSApplication.context, "onClick", Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showStatus(DeliveryInfo di) {
        try {
            initStatus();

            // Any failure here, including in the animation, is dropped silently.
            YoYo.with(Techniques.Flash).repeat(5).playOn(FloatWindow.get().getView());
        } catch (Exception e) {

        }
    }

}

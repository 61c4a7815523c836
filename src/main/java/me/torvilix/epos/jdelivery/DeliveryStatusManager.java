/*
 * Shows delivery order counts in a floating view whenever the app is in the foreground. Building
 * the instance registers it with the EventBus and starts the broadcast service. That service posts
 * each DeliveryInfo, which showStatus receives on the main thread; it stores the info and calls
 * updateStatus. updateStatus creates the FloatingView once, then either shows it with the latest
 * counts and a flash animation or hides it when the app is not on top.
 */
package me.torvilix.epos.jdelivery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.FloatingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeliveryStatusManager {

    private static DeliveryStatusManager instance = null;

    private FloatingView fv = null;
    public DeliveryStatusManager(){
        EventBus.getDefault().register(this);
        // the broadcast listener that posts the DeliveryInfo events (nothing else starts it)
        init();
    }
    /**
     * Holds the most recent event. While it is null the view can be shown, but its buttons keep
     * their previous text and do not flash.
     */
    DeliveryInfo di=null;

    /**
     * Creates the single instance on first call, which is what starts listening for delivery
     * broadcasts.
     */
    public static DeliveryStatusManager getInstance(){
        if(instance==null){
            instance = new DeliveryStatusManager();
        }
        return instance;
    }
    public void init(){
        Intent intent = new Intent(ePOSApplication.context, DeliveryBroadcastService.class);
        ePOSApplication.context.startService(intent);
    }

    public void updateStatus(){
        if(fv==null){
            fv = new FloatingView(ePOSApplication.context);
        }

        boolean onTop = isApplicationInForeground(ePOSApplication.context);
        android.util.Log.e("EEE", "is on top " + onTop);
        if(onTop) {
            fv.show();
            // Counts are written as labels, e.g. new_order 3 gives "N:3". Then the whole view
            // flashes after a 500 ms delay for 1500 ms, repeated twice.
            if (di != null) {
                fv.btnN.setText("N:"+di.new_order);
                fv.btnR.setText("R:"+di.ready_order);
                fv.btnI.setText("I:"+di.in_progress_order);
                YoYo.with(Techniques.Flash).delay(500).duration(1500).repeat(2).playOn(fv.mView);
            }
        }else{
            fv.hide();
        }
    }

    /**
     * Scans the running processes for one at foreground importance whose package list contains
     * this app's package, and returns false if none matches.
     */
    public static boolean isApplicationInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {

            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (final String activeProcess : runningAppProcessInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
    /**
     * Returns the package of the first running process with exactly one package, or "" if there is
     * none.
     */
    private String getTopPackageName() {
        String packageName = "";
        ActivityManager manager = (ActivityManager) ePOSApplication.context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.pkgList.length == 1) {
                packageName = appProcess.pkgList[0];
                break;
            }
        }
        return packageName;
    }


    /**
     * Runs on the main thread because the view is updated directly. Any error is logged rather
     * than propagated to the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showStatus(DeliveryInfo di) {
        try {
            this.di = di;
            updateStatus();
        }catch(Exception e){
            android.util.Log.e("EEE", "showstatus error " + e.getMessage());
        }
    }

}

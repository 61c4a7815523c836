/*
 * Reads weights from a serial scale and shows them in a modal dialog. The constructor starts one
 * background thread that opens /dev/ttyS1 at 9600 baud and then takes PLUs from a queue one at a
 * time. For each PLU it shows the dialog and loops: it sends a read request, parses any "kg"
 * reply, updates the dialog and waits READDELAY ms. The loop ends only when OK or CANCEL calls
 * closeDialog, which sets cancelMeasure; the button then posts a ScaleResultEvent, so results come
 * back in queue order.
 */
package me.torvilix.epos.hardware.scale;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import android_serialport_api.SerialPort;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.ePOSApplication;

import org.greenrobot.eventbus.EventBus;

public class ScaleReader {
    /**
     * Holds up to 10 pending PLUs; startMeasure blocks its caller while the queue is full.
     */
    BlockingQueue<PLU>queue = new ArrayBlockingQueue<PLU>(10);
    private String path = "/dev/ttyS1";
    private int baudrate = 9600;
    private final int TIMERDELAY = 150;
    private int READDELAY = 100;
    private SerialPort mSerialPort = null;

    MaterialDialog dialog = null;
    PLU plu = null;
    /**
     * Last parsed weight in kg, reset to -1 for each PLU; OK reports it unchanged.
     */
    double lastValue = -1.0;
    /**
     * Atomic, so a cancel set on the main thread is seen by the reader thread's loop.
     */
    AtomicBoolean cancelMeasure = new AtomicBoolean();

    public void startMeasure(PLU plu){
        try {
            queue.put(plu);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public ScaleReader(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                initPort();
                while(true){
                    try{
                        plu = queue.take();
                        lastValue = -1.0;
                        setupDialog();
                        // Cleared before each read loop starts; closeDialog sets it again from the
                        // main thread to end the measurement.
                        cancelMeasure.set(false);
                        while(!cancelMeasure.get()){
                            try{
                                // Each pass sends a read request and then reads up to 64 bytes of
                                // reply.
                                readBalance();
                                byte[] buffer = new byte[64];
                                int size = mSerialPort.getInputStream().read(buffer);
                                if(size > 0){
                                    String line = new String(buffer, 0, size).trim();
                                    if(line.contains("kg")){
                                        // The text before "kg", with spaces removed, is the
                                        // weight, so " 0.250 kg" gives 0.25. A parse failure goes
                                        // to the catch below, which logs it and skips the sleep.
                                        String kgstring = line.substring(0, line.indexOf("kg")).replace(" ", "");
                                        lastValue = Double.parseDouble(kgstring);
                                        updateTitle(lastValue);
                                    }
                                }
                                Thread.sleep(READDELAY);
                            }catch(Exception e){
                                Log.e("WEI", "error "+e.toString());
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void initPort() {
        /**
         * ARM SERIAL PORT 1
         * 对应串口文件/dev/ttyS1
         */

        try {
            // Any open port is closed first, so calling initPort again replaces it. An IOException
            // leaves mSerialPort null, and getSerialPort then retries on its next use.
            closeSerialPort();
            mSerialPort = new SerialPort(new File(path), baudrate, 0);
        } catch (IOException e) {
            e.printStackTrace();
           }
    }


    public void resetBalance(){
        try {
            byte [] msg = {(byte)0x55,(byte)0x00};
            getSerialPort().getOutputStream().write(msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void readBalance(){
        try {
            byte [] msg = {(byte)0x55,(byte)0xaa};
            getSerialPort().getOutputStream().write(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the port lazily when it is not already open.
     */
    private SerialPort getSerialPort(){
        if(mSerialPort==null){
            initPort();
        }
        return mSerialPort;
    }

    public void closeSerialPort(){
        if(mSerialPort!=null){
            mSerialPort.close();
            mSerialPort = null;
        }
        mSerialPort = null;
    }

    public void closeDialog(){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                // Runs on the main thread; setting the flag ends the reader loop after its current
                // pass.
                cancelMeasure.set(true);

                dialog.dismiss();

            }
        });
    }
    public void setupDialog(){
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                showDialog();
            }
        });
    }
    public void updateTitle(final double v){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Shows the description, the price per kg from the current price level and the
                // weight just read.
                dialog.getContentView().setText("\n"+plu.itemDesc + " " + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu))
                        + " / kg\nWeight: " + v + " kg\n");
            }
        });
    }
    public void showDialog(){
        String display = " \n "+plu.itemDesc + " " + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu))+" / kg\n";
        // With autoDismiss(false) and cancelable(false), only OK and CANCEL close the dialog, and
        // both go through closeDialog.
        dialog = new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title("")
                .content(display)
                .theme(Theme.LIGHT)
                .autoDismiss(false)
                .positiveText("OK")
                .negativeText("CANCEL")
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        closeDialog();
                        // OK reports the last reading, or -1 if no reading has arrived yet.
                        EventBus.getDefault().post(new ScaleResultEvent(lastValue));
                    }

                    @Override
                    public void onNegative(MaterialDialog materialDialog) {
                        closeDialog();
                        // Cancel reports 0 kg, which ScaleManager treats as no weight.
                        lastValue = 0.0;
                        EventBus.getDefault().post(new ScaleResultEvent(lastValue));
                    }

                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {

                    }
                })
                .cancelable(false)
                .build();

        MDButton button = dialog.getActionButton(DialogAction.POSITIVE);
        button.setVisibility(View.VISIBLE);
        button.setTextSize(25);

        button = dialog.getActionButton(DialogAction.NEGATIVE);

        button.setVisibility(View.VISIBLE);
        button.setTextSize(25);

        dialog.getTitleView().setGravity(Gravity.RIGHT);
        dialog.getTitleView().setTextSize(25);
        dialog.getContentView().setGravity(Gravity.CENTER);
        dialog.getContentView().setTypeface(null, Typeface.BOLD);
        dialog.getContentView().setTextSize(40);

        dialog.show();
    }

}

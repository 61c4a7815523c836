/*
 * Shows order updates on a customer pole display of the type chosen in settings. addJob sends each
 * order into one of two RxJava relays, and both relays feed a bounded queue. One worker thread
 * takes orders from that queue and hands each to a presentation screen, to JSON written over a
 * serial port, or to a two-line character device (handleLCM). For the character device, each
 * redraw also queues a command for a second thread. That thread waits TIMEOUT seconds and then
 * shows an idle screen with the site name and date. The worker interrupts it whenever a new order
 * arrives, which cancels any idle screen still waiting.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.SerialPort;

import com.alibaba.fastjson.JSON;
import com.jakewharton.rxrelay2.PublishRelay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.ThreadUtils;

public class PiDisplayManager {

    private static final String device_path = "/dev/cm402_dev";
    public static PiDisplayManager instance;

    public static DecimalFormat DF = new DecimalFormat("");
    public static boolean SHOW_MASTER_CARD = false ;

    private static String POSMEIDA_PORT = "";

    SerialPort mPort;

    OutputStream os;

    String TAG = "PIDISPLAY";

    /**
     * Holds orders between the relay subscribers and the worker thread; the subscribers skip an
     * order instead of blocking when no capacity is left.
     */
    BlockingQueue<Order> queue = new ArrayBlockingQueue<>(1000);
    /**
     * Commands for the timeout thread; only the LCM branch of the worker and init() add to it.
     */
    BlockingQueue<String> timeoutqueue = new ArrayBlockingQueue<>(1000);
    SimpleDateFormat DAYF2 = new SimpleDateFormat("");
    private String POLE_TYPE = "";
    /**
     * Seconds the timeout thread sleeps before drawing the idle screen, multiplied by 1000 for
     * Thread.sleep.
     */
    private final int TIMEOUT = 30;

    private int BAUD_RATE = 115200;

    public static PiDisplayManager getInstance() {
        if(instance == null)
            instance = new PiDisplayManager();
        return instance;
    }

    /**
     * Relays stay null when the constructor returns early, so addJob's accept then throws, and the
     * exception is caught and logged there.
     */
    PublishRelay<Order> subjectRelay;
    PublishRelay<Order> mcRelay; ;
    /**
     * Started only for the LCM display type; the worker interrupts it, so while it is null no
     * idle-screen timing runs.
     */
    Thread timeoutThread;

    public PiDisplayManager() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
            POLE_TYPE = settings.getString("POLEDISPLAYTYPE", "POSMEDIA");
            POSMEIDA_PORT = settings.getString( "POSMEDIAPORT", "");
            BAUD_RATE = SettingUtils.getInstance().getSetting("POSMEDIABR", 115200l);
            SHOW_MASTER_CARD = SettingUtils.getInstance().getSetting("", false);
            // On an emulator or a hand-held device, settings are still read, but no relays or
            // threads are created.
            if(ePOSApplication.isAndroidEmulator())
                return;
            if(ePOSApplication.IS_HAND_HELD)
                return;

            subjectRelay = PublishRelay.create();
            // throttleLast passes on only the newest order from each one-second window, so three
            // updates within one second put just the last one on the queue.
            subjectRelay.throttleLast(1, TimeUnit.SECONDS).subscribe(order -> {
                if(queue.remainingCapacity()>0)
                    queue.put(order);
            });
            mcRelay = PublishRelay.create();
            // Master-card orders skip the throttle, so each one reaches the queue.
            mcRelay.subscribe(order -> {
                if(queue.remainingCapacity()>0)
                    queue.put(order);
            })
            ;

            ThreadUtils.newThread(new Runnable() {
                @Override
                public void run() {
                    for (; ; ) {
                        try {
                            // Blocks until an order arrives; because one thread draws every order,
                            // display writes never overlap.
                            Order order = queue.take();
                            try{
                                // Interrupting a timeout thread that is sleeping throws
                                // InterruptedException in it, which it swallows before going back
                                // to take(), so the pending idle screen is dropped.
                                if(timeoutThread!=null)
                                    timeoutThread.interrupt();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            if (POLE_TYPE.equalsIgnoreCase("DUAL"))
                                handleDual(order);
                            else if (POLE_TYPE.equalsIgnoreCase("POSMEDIA"))
                                handlePOSMEDIA(order);
                            else if (POLE_TYPE.equalsIgnoreCase(""))
                            {
                                handleLCM(order);
                                // Arms the idle timer after each redraw; because this command is
                                // not NOW, the timeout thread waits TIMEOUT seconds first.
                                timeoutqueue.add("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }
            }, getClass().getName() + "").start();
            //time out
            if (POLE_TYPE.equalsIgnoreCase("")) {
                timeoutThread = ThreadUtils.newThread(new Runnable() {
                    @Override
                    public void run() {
                        for (; ; ) {
                            try {
                                String command = timeoutqueue.take();
                                // Clearing after take() merges a burst of queued commands into one
                                // wait.
                                timeoutqueue.clear();
                                if(command!=null){
                                    // The NOW command, sent by init(), skips the wait so the idle
                                    // screen shows at once.
                                    if (!command.equalsIgnoreCase("NOW")) {
                                        Thread.sleep(TIMEOUT*1000);
                                    }
                                    if (POLE_TYPE.equalsIgnoreCase("POSMEDIA"))
                                    { }
                                    else if (POLE_TYPE.equalsIgnoreCase(""))
                                    {
                                        handleLCMTimeout();
                                    }

                                }

                            } catch (Exception e) {
                            }

                        }

                    }
                }, getClass().getName() + "timeout");
                timeoutThread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the device file on each call and writes the two lines, each tagged with its row
     * prefix. The return value is 0 whether or not the write worked, but an IOException from
     * close() can still be thrown.
     */
    public  int write_char(String line1, String line2) throws IOException
    {
        line1 = "charline1" + line1;
        line2 = "charline2" + line2;

        FileOutputStream outputStream = null;

        try {
            File file_dev = new File(device_path);
            outputStream = new FileOutputStream(file_dev);
            outputStream.write(line1.getBytes());
            outputStream.write(line2.getBytes());

        } catch (Exception e) {
            if(outputStream!=null)
                outputStream.close();
            return 0;
        }finally {
            if(outputStream!=null)
                outputStream.close();
        }

        return 0;
    }

    /**
     * Errors are logged instead of thrown, and the result is always 0.
     */
    public  int clear_screen()
    {
        try {
            File file_dev = new File(device_path);
            FileOutputStream outputStream = new FileOutputStream(file_dev);
            outputStream.write("clearline1".getBytes());
            outputStream.write("clearline2".getBytes());
            outputStream.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "clear screen:" + e);
        }

        return 0;
    }



    public void handleDual(Order order){
        DualPresentation.getInsstance().updateOrder(order);
    }

    /**
     * Idle screen: the site name and today's date, each centred in 20 characters, with all errors
     * ignored.
     */
    public void handleLCMTimeout(){
        try{
            write_char(StringUtil.centerAdjust(ePOSApplication.WBO_SITE_NAME, 20),
                    StringUtil.centerAdjust(DAYF2.format(new Date()), 20));
        }catch (Exception e){

        }
    }
    /**
     * Picks what to show in this order: the last two tenders if there are at least two; otherwise
     * the total and the single tender; otherwise the last item and the total.
     */
    public void handleLCM(Order order){
        double total = order.getTotal(false);
        Orderitem lastOrderItem = null;

        if(order.orderitems!=null && order.orderitems.size()>0){
            int size =order.orderitems.size();
            lastOrderItem =  order.orderitems.get(size-1);
        }

        OrderTender lastTender = null;

        if(order.orderTenders!=null && order.orderTenders.size()>0){
            int size = order.orderTenders.size();
            lastTender =  order.orderTenders.get(size-1);
        }

        OrderTender secondlastTender = null;

        if(order.orderTenders!=null && order.orderTenders.size()>1){
            int size = order.orderTenders.size();
            secondlastTender =  order.orderTenders.get(size-2);
        }

        String line1 = "", line2 ="";
        try{
            // Each line gives 13 characters to the name and 7 to the amount, filling the 20
            // characters used by the other layouts.
            if(lastTender!=null && secondlastTender!=null){
                String lastTenderName = secondlastTender.name;
                if(lastTenderName!=null && lastTenderName.length()>0){
                    // Removes a leading U+FFFD replacement character so it is not sent to the
                    // display.
                    if(lastTenderName.charAt(0) == 0xfffd)
                        lastTenderName = lastTenderName.substring(1);
                } else
                    lastTenderName = "";
                String lastTenderName2 =lastTender.name;
                if(lastTenderName2!=null && lastTenderName2.length()>0){
                    if(lastTenderName2.charAt(0) == 0xfffd)
                        lastTenderName2 = lastTenderName2.substring(1);
                } else
                    lastTenderName2 = "";

                line1 =  StringUtil.leftAdjust(lastTenderName, 13) + StringUtil.rightAdjust(DF.format(secondlastTender.total), 7);
                line2 =  StringUtil.leftAdjust(lastTenderName2, 13) + StringUtil.rightAdjust(DF.format(lastTender.total), 7);;
            }
            else if(lastTender!=null) {
                String lastTenderName = lastTender.name;
                if(lastTenderName!=null && lastTenderName.length()>0){
                    if(lastTenderName.charAt(0) == 0xfffd)
                        lastTenderName = lastTenderName.substring(1);
                } else
                    lastTenderName = "";
                // Widths 6+14 and 10+10 also give 20 characters per line.
                line1 = StringUtil.leftAdjust("Total", 6) + StringUtil.rightAdjust(DF.format(total), 14);
                line2 = StringUtil.leftAdjust(lastTenderName, 10) + StringUtil.rightAdjust(DF.format(lastTender.total), 10);
            }
            else if(lastOrderItem!=null){
                // The name width shrinks by the number of digits in the whole-number quantity, so
                // a quantity of 15 leaves a width of 10 for the name.
                int price_len = ("" + (int) lastOrderItem.qty).length();
                line1 = StringUtil.leftAdjust(lastOrderItem.name, 12-price_len) + "" + (int) lastOrderItem.qty + StringUtil.rightAdjust(DF.format(lastOrderItem.linetotal), 7);
                line2 = StringUtil.leftAdjust("Total", 6) + StringUtil.rightAdjust(DF.format(total), 14);
            }
            write_char(line1, line2);

        }catch (Exception e){
        }

    }

    /**
     * Closes the stream before the port, then opens the port again at the configured path and baud
     * rate. If opening fails, mPort and os stay null.
     */
    public void reopenPort(){
        if (os != null) {
            try {
                os.close();
                os = null;
            }catch (Exception e){

            }

        }
        if(mPort!=null){
            try{
                mPort.close();
                mPort = null;
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        try{
            // The final argument is passed to SerialPort as flags.
            mPort =  new SerialPort(new File(POSMEIDA_PORT), BAUD_RATE, 0);
            os = mPort.getOutputStream();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void handlePOSMEDIA(Order order){
        try{
            // The port is opened lazily on the first order.
            if (mPort == null){
                reopenPort();
            }
            // Master-card orders take the first branch of this expression; the others send the
            // order serialised by fastjson.
            String cmd = isMC(order)? "" : "" + JSON.toJSONString(order) + "";

            os.write(cmd.getBytes());
        }catch (Exception e){
            // Any failure, including a null stream, reopens the port, and the order is not resent.
            reopenPort();
        }

    }

    /**
     * For the LCM type, asks for the idle screen right away instead of after the timeout.
     */
    public void init(){
        if(POLE_TYPE.equalsIgnoreCase(""))
            timeoutqueue.add("NOW");

    }


    /**
     * True when any tender's name contains MASTER in any letter case, or when its payID is 900.
     */
    private boolean isMCWRONG(Order order){
        if (order !=null &&
                order.orderTenders!=null && order.orderTenders.size()>0){
            List<OrderTender> orderTenders = order.orderTenders;
            for(int  i = 0; i < orderTenders.size(); i ++){
                OrderTender ot = orderTenders.get(i);
                if(ot.name.toUpperCase().contains("MASTER") ||
                        ot.payID==900)
                    return true;

            }
        }
        return false;
    }

    /**
     * When SHOW_MASTER_CARD is on, an order counts as master-card if its vipID contains MASTER or
     * its status bit is set.
     */
    private boolean isMC(Order order){
        if(SHOW_MASTER_CARD)
            return (order.vipID!=null && order.vipID.contains("MASTER")) ||
                    (order.status!=null && order.getStatusBit(Order.STATUS_MASTER_CARD));
        // With the setting off, this also clears the order's master-card bit, so addJob changes
        // the order before it is queued.
        order.setStatusBit(Order.STATUS_MASTER_CARD, false);
        return false;
    }

    /**
     * Master-card orders go through the unthrottled relay and all others through the throttled
     * one.
     */
    public void addJob(Order order){
        try {
            LogUtils.e(TAG , "pidispaly job added ");
            if(isMC(order)) {
                mcRelay.accept(order);
            }else
            subjectRelay.accept(order);
        }catch (Exception e){
            LogUtils.e(TAG , "pidispaly failed " + e.getMessage());
        }

    }

    private void setupPMDisplay()
    {
    }


}

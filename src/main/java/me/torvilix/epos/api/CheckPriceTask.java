/*
 * Shows a dialog listing the price of one PLU, followed by the prices reported for the same item
 * from other tills. The constructor starts a listener thread that fills a map of replies and
 * rebuilds the text each time one arrives. onPreExecute builds the dialog, and onProgressUpdate
 * replaces its text on every update. doInBackground returns at once, so the dialog stays open
 * until OK stops the listener.
 */
package me.torvilix.epos.api;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;

public class CheckPriceTask extends AsyncTask<Object, String, String> {

    public static BlockingQueue<PLU> plus = new ArrayBlockingQueue<PLU>(1000);
    MaterialDialog dialog;
    Long pluid;
    String content = "";

    /**
     * Prints two decimal places with at least one integer digit and a leading minus for negatives,
     * so 0.5 gives "0.50" and -2 gives "-2.00".
     */
    public static DecimalFormat TF = new DecimalFormat("###0.00;-###0.00");
    /**
     * Keyed by the reply's command, so each till gets one line. It is read and written only on the
     * listener thread, because getContent runs there.
     */
    private HashMap<String, PLU> gots = new HashMap<String, PLU>();
    Context context;
    Thread listener;

    public CheckPriceTask(Context context, Long pluid) {
        this.context = context;
        this.pluid = pluid;
        gots.clear();
        // The listener thread loops until OK interrupts it, consuming the shared queue meanwhile;
        // publishProgress from it lands in onProgressUpdate on the UI
        // thread.
        listener = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        PLU plu = ePOSApplication.gotPLUs.take();
                        // A second reply with the same command replaces the first, so each till
                        // shows only its latest price.
                        gots.put(plu.command, plu);
                        publishProgress(getContent());
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listener.start();
    }

    /**
     * The first line is this item's own description and price. Each reply then adds a line with
     * its command padded to 10 characters, in HashMap order rather than arrival order, so the
     * dialog always shows the whole list again.
     */
    private String getContent() {
        PLU myPlu = DataSource.getItem(pluid);
        content = myPlu.itemDesc + "\t" + TF.format(myPlu.price1) + "\n";
        for (PLU plu : gots.values()) {
            content += StringUtil.leftAdjust(plu.command, 10) + "\t" + TF.format(plu.price1) + "\n";
        }
        return content;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With autoDismiss and cancelable both false, only the OK button closes the dialog.
        dialog = new MaterialDialog.Builder(context)
                .title("Check Price From   Tills")
                .content("").theme(Theme.DARK)
                .autoDismiss(false)
                .positiveText("OK")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                        // Without this interrupt the listener would stay blocked in take() and
                        // keep taking PLUs after the dialog has closed.
                        listener.interrupt();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }
                }).cancelable(false).build();
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // values[0] holds the full text from getContent, so it replaces the dialog content rather
        // than appending to it.
        dialog.setContent(values[0]);
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(Object[] params) {

        return "";
    }

    @Override
    protected void onPostExecute(String s) {
    }
}

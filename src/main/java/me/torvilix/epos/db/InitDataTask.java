/*
 * Loads the POS master data in the background with up to five attempts, then on success marks the
 * app started and starts the ID counters, the links and, for Italy, the background fiscal
 * uploader. Each attempt builds DataSource, initialises it and caches the configured screen with
 * its buttons. A failed attempt waits a second and rebuilds the DAO before trying again. After the
 * final failure, the last exception message is shown with a prompt to import data.
 */
package me.torvilix.epos.db;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.DialogUtils;

public class InitDataTask extends AsyncTask<Void, Integer, Boolean> {
    private Activity context;
    Dialog dialog;
    String msg = "";

    private int MAX_RETRY = 5;

    public InitDataTask(Activity con) {
        context = con;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(Void... p1) {
        for(int i = 0 ; i < MAX_RETRY  ; i ++) {
            try {
                new DataSource(ePOSApplication.context);
                DataSource.init();
                // A missing screen is not an error: the attempt still succeeds, and nothing is
                // cached for it.
                Screen s1 = (Screen) DAO.getInstance().getDao(Screen.class).queryForId(ePOSApplication.WBO_SCREEN_ID);
                if (s1 != null)
                    s1.buttons = DAO.getInstance().getDao(Button.class).queryForEq("recordid", ePOSApplication.WBO_SCREEN_ID);
                if(s1!=null)
                    DataSource.putScreen(ePOSApplication.WBO_SCREEN_ID, s1);
                break;
            } catch (Exception e) {
                // Only the most recent failure's message is kept for the dialog in onPostExecute.
                msg = e.getMessage();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The DAO is rebuilt even after the fifth failure, before false is returned.
            DAO.getInstance().rebuild();
            // last attempt failed
            if(i >= MAX_RETRY - 1)return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            ePOSApplication.started = true;
            new me.torvilix.epos.id.InitIDTask().execute(); // the id counters, before new ids are handed out
            ePOSApplication.startLinks();
            // the Italy fiscal printer's uploader waits for the command files of the sales and reports
            if (ePOSApplication.isItaly)
                new ItalyBGUploadTask(ePOSApplication.context).startJob();
        }
        else {
            DialogUtils.getMsgDialog(context, (msg == null?"":msg)+"\n Please Import Data!").show();
        }
    }

}

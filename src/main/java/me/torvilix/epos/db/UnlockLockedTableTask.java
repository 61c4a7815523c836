/*
 * Clears the locked bit of a table status in the background and saves the result. On the server
 * terminal it goes through TSManager; otherwise it sends an ORDER_STATUS_UPDATE request over the
 * socket client.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.socketio.NetCheck;
import me.torvilix.epos.socketio.TSManager;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.utils.BitUtils;

public class UnlockLockedTableTask extends AsyncTask<Void, Integer, Boolean> {
    TableStatus ts;


    public UnlockLockedTableTask(TableStatus ts){
        this.ts = ts;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ts.status = BitUtils.setBit(ts.status,Order.TS_IS_LOCKED,false);
        if(NetCheck.isServer()){
            return setFromLocal();
        }else {
            return getFromNet();
        }
    }

    /**
     * The reply list is not examined, so the result is true unless the request throws.
     */
    public Boolean getFromNet() {
        try {
            ts.status = BitUtils.setBit(ts.status,Order.TS_IS_LOCKED,false);
            WSClient.getInstance().execClientList("ORDER_STATUS_UPDATE", ts, Boolean.class);
            return Boolean.TRUE;
        } catch (Exception e) {

            return Boolean.FALSE;
        }
    }

    /**
     * Returns TSManager's result, or false on any exception; the bit is cleared again so a direct
     * call gives the same status as doInBackground.
     */
    public Boolean setFromLocal() {
        try {
            ts.status = BitUtils.setBit(ts.status,Order.TS_IS_LOCKED,false);
            return TSManager.unlockTable(ts);
        } catch (Exception e) {

            return Boolean.FALSE;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {

    }

    @Override
    protected void onPreExecute() {

    }

}

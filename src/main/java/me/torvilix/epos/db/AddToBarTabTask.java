/*
 * Android AsyncTask that holds a destination id given at construction. The background step returns
 * true; if it throws, the DAO singleton is rebuilt and false is returned. The pre-execute,
 * progress and post-execute hooks only call their superclass.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

public class AddToBarTabTask extends AsyncTask<Void, Integer, Boolean> {
    Long destID;

    public AddToBarTabTask(Long id) {
        super();
        this.destID = id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            return true;
        } catch (Exception e) {
            // Rebuilding the DAO on failure matches the error handling in CheckTableIDStatusTask.
            DAO.getInstance().rebuild();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

    }

}

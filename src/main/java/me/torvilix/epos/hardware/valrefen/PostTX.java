/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package me.torvilix.epos.hardware.valrefen;

import android.os.AsyncTask;

public class PostTX extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}

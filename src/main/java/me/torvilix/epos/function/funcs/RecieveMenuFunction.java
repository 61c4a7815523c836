/*
 * For code 4001, starts WBODownloadTask from the current activity, passing -1 as its long
 * argument.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.db.WBODownloadTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class RecieveMenuFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(4001), this);
    }

    @Override
    public void execute(Button b, View v) {
        new WBODownloadTask(ePOSApplication.currentActivity,-1L).execute();
    }
}

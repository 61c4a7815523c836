/*
 * Function ID 17 opens QtyActivity in "MODE_TABLE_ID" mode for a result, with request code
 * SET_TABLE_ID_REQUEST_ONLY, so the result goes back to ePOSApplication.currentActivity under that
 * code.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.QtyActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class OpenNewTableFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(17), this );
    }

    @Override
    public void execute(final Button bInfo, View view) {

        // The cast throws ClassCastException unless the current activity is a ScreenShowActivity.
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        Intent i = new Intent(ssa, QtyActivity.class);
        i.putExtra("MODE", "MODE_TABLE_ID");
        ePOSApplication.currentActivity.startActivityForResult(i, ScreenShowActivity.SET_TABLE_ID_REQUEST_ONLY);

    }

}

/*
 * Shows a dialog with Create and Cancel items. Either selection clears TableManager's data, shows
 * an empty message and sets TableManager's function to 18018 plus the list position.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.table.TableManager;
import me.torvilix.epos.ui.UIManager;

public class MasterTableFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(18016), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        showSelection();
    }

    private void showSelection(){
        new MaterialDialog.Builder(ePOSApplication.currentActivity)
                .title(UIManager.getString(R.string.MSG_MASTER_TABLE))
                .positiveText(UIManager.getString(R.string.CANCEL))
                .items(
                        UIManager.getString(R.string.ACTION_CREATE),
                        UIManager.getString(R.string.CANCEL))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The data is cleared before the function is set, so the new function
                        // starts from an empty string.
                        TableManager.getInstance().setData("");
                        UIManager.showMessage("", false, false);
                        // Create at position 0 sets 18018 and Cancel at position 1 sets 18019; the
                        // Cancel positive button does not reach this callback.
                        TableManager.getInstance().setFunction(new Long(position + 18018));
                    }
                }).show();
    }
}

package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.TableStatus;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.table.TableManager;

/**
 * The table functions of the TableManager's handlers (merge 18004, change number 18014, transfer
 * items 18015, change 18023, merge 18024) arm their handler and show the table screen; a table
 * button ("T13") on it goes to the armed handler, OK (18020) ends its selection.
 */
public class TableFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		// 18020 is registered with the handler ids so that OK also reaches execute.
		for (int id : new int[] { 18004, 18014, 18015, 18023, 18024, 18020 })
			fm.registerFunction(new Integer(id), this);
		fm.registerFunction("T13", this);
	}

	@Override
	public void execute(Button b, View v) {
		// The button type is checked first, so a table button goes to the armed handler whatever
		// its itemLink.
		if (b.buttonType == 13) {
			// the table's status as the table screen painted it; a free table has none
			String tbl = (String) v.getTag(R.id.tblid);
			TableStatus ts = (TableStatus) v.getTag(R.id.table);
			if (ts == null) {
				// A free table gets a fresh status with its id and order 0, so execFunction never
				// receives null.
				ts = new TableStatus();
				ts.tableID = tbl;
				ts.orderID = 0L;
			}
			TableManager.getInstance().execFunction(ts, tbl);
		} else if (b.itemLink == 18020) {
			// OK ends the armed handler's selection instead of arming a new one.
			TableManager.getInstance().execOK();
		} else {
			// Any other registered id arms the handler for that function.
			TableManager.getInstance().setFunction(new Long(b.itemLink));
		}
	}
}

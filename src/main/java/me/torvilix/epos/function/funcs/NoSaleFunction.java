/*
 * Function ID 2010 writes a NO_SALE entry named "No Sale" with amount 0.0 to the function log
 * through DBService, then queues a drawer kick with HardwareManager. An exception from either step
 * is printed and not rethrown, and if the log submit throws, the drawer kick is skipped.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;

import org.jgroups.util.Triple;

public class NoSaleFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2010), this );
    }

    @Override
    public void execute(final Button bInfo, View view) {
        try {
            DBService.getInstance().submit(DBServiceType.UPDATE_FUNCTION_LOG, new Triple<Integer, String, Double>(FunctionList.NO_SALE, "No Sale", 0.0));
            HardwareManager.getHM(ePOSApplication.context).addJob(new KickDrawer(1.0));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

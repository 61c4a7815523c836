/*
 * Builds a FunctionLog entry for a function ID, a name and a total, and fills in the current staff
 * member. It then tries to store the entry and always returns true.
 */
package me.torvilix.epos.service.db.callable;

import java.util.Date;

import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

import org.jgroups.util.Triple;

public class UpdateFunctionLog implements IDBCallable<Triple<Integer, String, Double>, Boolean> {
    public Integer functionID;
    public String functionName;
    public Double total;
    @Override
    public DBServiceType getType() {
        return DBServiceType.UPDATE_FUNCTION_LOG;
    }

    @Override
    public void setInput(Triple<Integer, String, Double> input) {
        functionID = input.getVal1();
        functionName = input.getVal2();
        total = input.getVal3();
    }

    @Override
    public Boolean call() {
        FunctionLog fnLog = new FunctionLog();
        // The id is the current time in milliseconds, so two logs created in the same millisecond
        // get the same id.
        fnLog.id = System.currentTimeMillis();
        fnLog.functionID = new Long(functionID);
        fnLog.name = functionName;
        try {
            // If no employee is logged in, the staff name is left as an empty string.
            fnLog.staffName = ePOSApplication.employee.FirstName + " " + ePOSApplication.employee.LastName;
        } catch (Exception e) {
            fnLog.staffName = "";
        }
        try {
            // If no employee is logged in, the staff ID falls back to 0.
            fnLog.staffID = ePOSApplication.employee.recordID;
        } catch(Exception e){
            fnLog.staffID = 0l;
        }
        fnLog.total = total;
        fnLog.recordTime = new Date();
        // Storage errors are ignored without logging, so the true result does not confirm that the
        // row was written.
        try{
        DAO.getInstance().getDao(FunctionLog.class).createOrUpdate(fnLog);
        }catch(Exception e){

        }
        return true;
    }
}

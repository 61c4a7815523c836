/*
 * Records one timesheet entry of the given type for each employee in the list. Each entry is
 * saved, passed to HardwareManager as a job, and collected for a batch export. Once all are saved,
 * the batch is handed to the exporter, the export job queue is reset unless uploads are skipped,
 * and the current time is returned.
 */
package me.torvilix.epos.service.db.callable;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class TimeSheetUpdater implements IDBCallable< Pair<List<Employee>, Integer>, Long> {

    private int type;
    private List<Employee> employees;
    @Override
    public DBServiceType getType() {
        return DBServiceType.UPDATE_EMPLOYEE_TS;
    }

    @Override
    public void setInput(Pair<List<Employee>, Integer> input) {
        employees = input.first;
        // The Integer is unboxed into an int here, so a null type throws at this point.
        type = input.second;
    }

    @Override
    public Long call() throws Exception {
        List<EmployeeTS> tss = new ArrayList<>();
        for(int i=0; i<employees.size(); i++){
            Employee employee = employees.get(i);
            // Each entry gets its own new EMPLOYEE_TS id, and its terminal id and time are taken
            // at the moment it is built. Entries from one call can therefore differ by
            // milliseconds.
            EmployeeTS ts = new EmployeeTS();
            ts.type = type;
            ts.employeeID = employee.recordID;
            ts.name = employee.FirstName+" "+employee.LastName;
            ts.termID = ePOSApplication.termID;
            ts.recordTime = new Date();
            ts.id = SPIDUtils.getInstance().nextIDForTag(IDType.EMPLOYEE_TS);
            // Entries are saved one at a time with no catch, so an exception part way through
            // leaves the earlier entries saved and skips the export.
            DAO.getInstance().getDao(EmployeeTS.class).createOrUpdate(ts);
            HardwareManager.getHM(ePOSApplication.context).addJob(ts);
            tss.add(ts);
        }
        // The export runs once per call, even for an empty list, and then the export job queue is
        // reset in the same way as when an order is closed.
        WBOExportUtils.getInstance().exportTS(tss);
        if (!ePOSApplication.skipUploadToWBO) {
            ePOSApplication.exportJobs.clear();
            ePOSApplication.exportJobs.put("");
        }
        long time = System.currentTimeMillis();
        return time;
    }
}

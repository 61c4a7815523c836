/*
 * Tracks staff clock-in, break and clock-out records and drives login and logout around them. Each
 * timesheet read or write branches on ePOSApplication.IS_SERVER. The server uses the local
 * EmployeeTS DAO or queues DBService UPDATE_EMPLOYEE_TS jobs, while a client sends
 * EMPLOYEE_GET_TIMESHEET or EMPLOYEE_UPDATE_TIMESHEET requests through WSClient. Writes run in
 * AsyncTasks, and their onPostExecute steps log in, show alerts or log out on the UI thread. A
 * single shared instance registers with EventBus so staff-reader events reach onStaffReaderEvent,
 * which keeps the last card read between events.
 */
package me.torvilix.epos;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.LoginTask;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.event.staff.StaffReaderEvent;
import me.torvilix.epos.report.ClockInOutReport;
import me.torvilix.epos.report.ReportFilter;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.ClockInOutInfo;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginManager {

    public static DateFormat SDF = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    DateFormat DAYF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Left null if the DAO lookup in the constructor fails; getLocalTimeSheet then hits a
     * NullPointerException that its catch turns into an empty list.
     */
    public Dao dao;
    public static LoginManager instance;
    /**
     * Card number from the most recent non-null staff-reader event; a null event checks it against
     * the logged-in employee and then clears it.
     */
    private String lastReading = "";
    private static final String TAG = "LOGINMANAGER";
    public LoginManager(){
        // Registration is what lets EventBus deliver StaffReaderEvent to onStaffReaderEvent, so
        // this object keeps receiving events for as long as it lives.
        EventBus.getDefault().register(this);
        try {
            dao = DAO.getInstance().getDao(EmployeeTS.class);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static LoginManager getLM(){
        if(instance==null) instance = new LoginManager();
        return instance;
    }

    /**
     * Both paths give an empty list rather than null on failure, so callers can index the result
     * after a size check without a null test.
     */
    public List<EmployeeTS> getTimeSheet(Long employeeID)
    {
        if (ePOSApplication.IS_SERVER) {
            return getLocalTimeSheet(employeeID);
        } else {
            return getNetTimeSheet(employeeID);
        }

    }

    public List<EmployeeTS> getNetTimeSheet(Long employeeID){
        try {
            Log.e("HKHKHK", "fetch timesheet from server");
            // Remote errors are logged and turned into an empty list, so callers such as
            // needClockIn treat an unreachable server like an employee with no records.
            return WSClient.getInstance().execClientList("EMPLOYEE_GET_TIMESHEET", employeeID, EmployeeTS.class);
        } catch (Exception ex) {
            Log.e("HKHKHK", "get time sheet failed " + ex.getMessage());
            return new ArrayList<>();
        }
    }

    public List<EmployeeTS> getLocalTimeSheet(Long employeeID) {
        Log.e("HKHKHK", "fetch timesheet from db");
        List<EmployeeTS> list ;
        try {
            // Any id of zero or less, such as the -1 passed by clockAllOut, selects all rows; a
            // null id fails when unboxed and is caught below.
            if (employeeID > 0) {
                list = dao.queryForEq("employeeID", employeeID);
            } else {
               list = dao.queryForAll();
            }
        } catch (Exception ex) {
            list = new ArrayList<EmployeeTS>();
        }
        if(list == null)
        	list = new ArrayList<EmployeeTS>();
        // Sorted by EmployeeTS's natural order, and callers take the last element as the latest
        // record; the network path does no sorting here.
        Collections.sort(list);
        return list;
    }

    /**
     * Queues an UPDATE_EMPLOYEE_TS job with a one-element employee list and the record type; an
     * unknown id or any error queues nothing, and the return value is 0 in every case.
     */
    public int updateLocalDB(long employeeID, int type){
        try {
            Employee user = DataSource.getUserByID(employeeID);
            if(user != null){
                Log.e("HKHKHK", "user is " + user.FirstName);
                DBService.getInstance().execute(DBServiceType.UPDATE_EMPLOYEE_TS,new Pair<>(Arrays.asList(user), type));
            }
        }catch (Exception e){
            Log.e("HKHKHK", "update db error " + e.getMessage());
        }
        return 0;
    }

    /**
     * Records the given type for the employee off the UI thread, then logs them in; login runs
     * after the write attempt whether or not it succeeded, since errors are only logged.
     */
    public void updateUserAction(final Employee _user, final int _type){

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (ePOSApplication.IS_SERVER) {
                    try {
                        updateLocalDB(_user.recordID, _type);
                    } catch (Exception eo) {
                        eo.printStackTrace();
                    }
                } else {
                    try {
                        Integer res = WSClient.getInstance().execClient("EMPLOYEE_UPDATE_TIMESHEET",
                                new ClockInOutInfo(_user.recordID, _type), Integer.class);
                        Log.e("HKHKHK", "update server result " + res.intValue());
                    } catch (Exception ex) {
                        Log.e("HKHKHK", "update clock in server error " + ex.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                _login(_user);
            }
        }.execute();
    }

    /**
     * Sets the global current employee first, then starts LoginTask without arguments.
     */
    private void _login(Employee e){
        ePOSApplication.employee = e;
        new LoginTask().execute();
    }

    /**
     * True only when the latest record has type 2, which getType labels ON BREAK; for example
     * records of types 0 then 2 give true, while 0, 2, 3 give false.
     */
    public boolean needBackToBreak(Employee e){
        List<EmployeeTS> timeSheet = getTimeSheet(e.recordID);
        if(timeSheet.size()==0) return false;
        EmployeeTS last = timeSheet.get(timeSheet.size()-1);
        if(last.type==2) return true;
        return false;
    }

    /**
     * Collects every employee seen in any timesheet row, then drops those whose latest row has
     * type 1, and writes type 1 for the rest. Errors are swallowed.
     */
    public void clockAllOut() {
        try {
            List<EmployeeTS> list = getTimeSheet(-1L);
            Set<Employee> all = new HashSet<Employee>();
            Set<Employee> inworking = new HashSet<Employee>();
            for (int i=0; i < list.size(); i++) {
                EmployeeTS ts = list.get(i);
                Employee employee = DataSource.getUserByID(ts.employeeID);
                all.add(employee);
                // Later rows override earlier ones, so an employee stays in inworking only when
                // their last row in list order has type 1; for example rows 0 then 1 keep them,
                // rows 1 then 0 remove them.
                if (ts.type == 1) {
                    inworking.add(employee);
                } else {
                    inworking.remove(employee);
                }
            }
            all.removeAll(inworking);
            DBService.getInstance().execute(DBServiceType.UPDATE_EMPLOYEE_TS, new Pair<>(new ArrayList(all), 1));
        }catch (Exception e) {

        }

    }

    /**
     * Writes the given type for the global current employee off the UI thread, locally or through
     * WSClient; failures are printed and nothing follows on completion.
     */
    public void clockIn(final int type) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (ePOSApplication.IS_SERVER) {
                    try {
                        List<Employee> employees = Arrays.asList(ePOSApplication.employee);
                        DBService.getInstance().execute(DBServiceType.UPDATE_EMPLOYEE_TS,new Pair<>(employees, type));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ClockInOutInfo clockInOutInfo = new ClockInOutInfo(ePOSApplication.employee.recordID, type);
                        WSClient.getInstance().execClient("EMPLOYEE_UPDATE_TIMESHEET", clockInOutInfo, Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * Builds the clock in/out report for the window from the last Z run up to now under the DATE
     * filter key, and returns its drawn lines.
     */
    public List<String> getReport() {
        ClockInOutReport report = new ClockInOutReport();
        HashMap<String, ReportFilter> filter = new HashMap<String, ReportFilter>(10);
        ReportFilter f = new ReportFilter();
        f.from = getLastZTime();
        f.to = new Date();
        filter.put("DATE", f);
        report.genReport(filter);
        return report.drawReport();
    }

    /**
     * Takes the recordTime of the last FunctionLog row with the Z function id. With no such rows,
     * or on any error, it falls back to a fixed date parsed by DAYF; if that parse also fails the
     * current time is kept.
     */
    private Date getLastZTime() {
        Date lastZ;
        try {
            List<FunctionLog> logs = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
            if(logs==null ||  logs.size()==0) {
                return DAYF.parse("2018-06-01");
            }
            lastZ = logs.get(logs.size()-1).recordTime;
        }catch (Exception e){
            e.printStackTrace();
            lastZ = new Date();
            try {
                lastZ = DAYF.parse("2018-06-01");
            }catch (Exception e1){

            }
        }
        return lastZ;
    }

    /**
     * Clocks out only when the current order is untouched: no table id, no table name, no voids
     * and no items. Otherwise it returns VOID or EMPTY and onPostExecute shows an alert instead of
     * logging out.
     */
    public void clockOut(final int type) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "OK";
                Order o = ePOSApplication.getCurrentOrder();
                if(o.tableID == null && o.tableName == null && o.voids.size()==0 && o.orderitems.size()==0) {
                    if (ePOSApplication.IS_SERVER) {
                        try {
                            List<Employee> employees = Arrays.asList(ePOSApplication.employee);
                            DBService.getInstance().execute(DBServiceType.UPDATE_EMPLOYEE_TS,new Pair<>(employees, type));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Failures are only printed, as on the server branch.
                        try {
                            WSClient.getInstance().execClient("EMPLOYEE_UPDATE_TIMESHEET", new ClockInOutInfo(ePOSApplication.employee.recordID, type), Integer.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // OK is returned even when the write failed, so the user is still logged out.
                    return result;
                }
                // A table order for which isEmpty is false is refused before voids are checked, so
                // such an order that also has voids reports EMPTY, not VOID.
                if(o.tableID!=null && !o.isEmpty()){
                    return "EMPTY";
                }
                List<OrderVoidLog> voids = o.voids;
                if(voids!=null && voids.size() >0 ){
                    return "VOID";
                }
                // An order that is neither untouched, nor a non-empty table order, nor voided
                // is refused with the same alert as "EMPTY".
                return "EMPTY";
            }
            protected void onPostExecute(String result) {
                // Any result other than VOID or EMPTY, which here can only be OK, logs out.
                if(result.equalsIgnoreCase("VOID")) {
                    VibrateUtil.vibrate(400);
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Order Has Voids! Please Close It First!")
                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                }else if(result.equalsIgnoreCase("EMPTY")) {
                    VibrateUtil.vibrate(400);
                    Alerter.create(ePOSApplication.currentActivity)
                            .setTitle("Order is not empty Or Is Table Type! Or Has Voids!")

                            .setBackgroundColorRes(R.color.material_red_600)
                            .setIcon(R.drawable.ic_error_white_24dp)
                            .show();
                }else {
                    ePOSApplication.logout();
                }
            }
        }.execute();

    }
    /**
     * True when there are no records or the latest has type 1, which getType labels CLOCK OUT; for
     * example a latest record of type 3 gives false.
     */
    public boolean needClockIn(Employee e) {
        List<EmployeeTS> timeSheet = getTimeSheet(e.recordID);
        if (timeSheet.size() == 0) return true;
        EmployeeTS last = timeSheet.get(timeSheet.size() - 1);
        if (last.type != 1) return false;
        return true;
    }
    /**
     * Maps a record type to a label padded to a fixed width of 16 characters; 0, 2 and 3 have
     * their own labels and every other value, including 1, reads CLOCK OUT.
     */
    private String getType(int type){
        if(type==0) return "CLOCK IN        ";
        if(type==2) return "ON BREAK        ";
        if(type==3) return "BACK FROM BREAK ";
        return "CLOCK OUT       ";
    }

    /**
     * Runs on the main thread. A non-null reading is a card read: it is forwarded to LoginActivity
     * when that screen is showing and stored in lastReading. A null reading acts only when DK
     * auto-hold is on and the activity in front is a ScreenShowActivity with window focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaffReaderEvent(StaffReaderEvent event){
        String card = event.reading;
        if(card!=null){
            if(ePOSApplication.currentActivity instanceof LoginActivity)
                ((LoginActivity) ePOSApplication.currentActivity).scanned(card);
            lastReading = card;
        } else {
            if (ePOSApplication.hasDKAutoHold == false)  return;
            if (ePOSApplication.currentActivity instanceof ScreenShowActivity) {
                if (((ScreenShowActivity) ePOSApplication.currentActivity).hasWindowFocus() == false) return;
            }
            LogUtils.e(TAG, "I SHOULD TRY HOLD AND SEND");
            if (ePOSApplication.currentActivity instanceof ScreenShowActivity) {
                try {
                    // If the remembered card belongs to someone other than the logged-in employee,
                    // the reading is dropped and nothing else happens; an unknown card or a lookup
                    // error falls through to the hold.
                    if (lastReading != null){
                        Employee e = DataSource.getUserByCardNumber(lastReading);
                        if (e != null && ePOSApplication.employee != null) {
                            Long currentID = ePOSApplication.employee.recordID;
                            if (e.recordID == null ? currentID != null : !e.recordID.equals(currentID)) {
                                lastReading = null;
                                return;
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                lastReading = null;
                LogUtils.e(TAG, "try login with staff " + card);
                ///here we should do a hold and send
                ScreenShowActivity scActivity = (ScreenShowActivity) ePOSApplication.currentActivity;
                Order currentOrder = ePOSApplication.getCurrentOrder();
                // An untouched order just logs out; any other order is saved through SaveOrderTask
                // for the current employee.
                if (currentOrder.tableID == null && currentOrder.tableName == null && currentOrder.voids.size() == 0 && currentOrder.orderitems.size() == 0) {
                    ePOSApplication.logout();
                } else {
                    new SaveOrderTask(ePOSApplication.getCurrentOrder(), ePOSApplication.employee, false).execute();
                }



            }
        }
    }

    public void doNothing(){}
}

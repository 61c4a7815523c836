/*
 * Shows a clock-in/out report in a dialog and can send that same report to the printer. The report
 * covers the time from the latest FunctionLog entry whose functionID is FunctionList.Z up to the
 * moment the dialog opens. execute calls showClockReportDialog, which gets its start time from
 * getLastZTime. The rows are built once, before the dialog appears, and one ClockInOutReport
 * instance serves both the on-screen rows and the printed output.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.ClockInOutReport;
import me.torvilix.epos.report.ReportFilter;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.MultipleItemQuickAdapter;

public class ClockInReportFunction extends AbstractBaseFunction {
    /**
     * Used only to parse the fallback start date in getLastZTime, with the pattern year-month-day.
     */
    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(6314, this);
    }

    @Override
    public void execute(Button b, View v) {
        showClockReportDialog();
    }

    /**
     * 签到报表
     */
    private void showClockReportDialog() {
        BaseActivity context = ePOSApplication.currentActivity;
        View reportFrame = LayoutInflater.from(context).inflate(R.layout.view_report, null);
        RecyclerView lv = reportFrame.findViewById(R.id.report);
        lv.setLayoutManager(new LinearLayoutManager(context));
        MultipleItemQuickAdapter rpadp = new MultipleItemQuickAdapter(context, new ArrayList<>());
        lv.setAdapter(rpadp);
        final ClockInOutReport cior = new ClockInOutReport();
        // genReport takes its filters as a map; only a "DATE" range is given, running from the
        // last logged time to now.
        HashMap<String, ReportFilter> m = new HashMap<>(10);
        ReportFilter rf = new ReportFilter();
        rf.from = getLastZTime();
        rf.to = new Date();
        m.put("DATE", rf);
        // Report rows are generated synchronously on the calling thread before the dialog is
        // built, so a slow query delays the dialog opening.
        rpadp.setNewData(cior.genReport(m));
        final AlertDialog d = new AlertDialog.Builder(context)
                .setView(reportFrame)
                .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Prints from the same cior that produced the displayed rows, so the
                        // printed report covers the same date range; cior is final so this
                        // listener can capture it.
                        HardwareManager.getHM(ePOSApplication.context).addJob(cior.drawReport());
                    }
                })
                .setNegativeButton("Cancel", null).create();
        // Lets the dialog resize instead of being covered when a soft keyboard appears.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog's buttons are set up only when it is shown, so their text size is changed in
        // the show listener rather than right after create().
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(30);
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(30);
            }
        });
        d.show();
    }

    private Date getLastZTime() {
        try {
            // Any failure here is caught below and falls through to the fixed fallback date.
            List<FunctionLog> log = DAO.getInstance().getDao(FunctionLog.class).queryForEq("functionID", FunctionList.Z);
            if (log != null && log.size() > 0) {
                // The last row of the query result is taken as the latest entry, so this depends
                // on the order in which the query returns rows.
                FunctionLog l = log.get(log.size() - 1);
                return l.recordTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Used when there is no matching log entry or the query failed; if parsing fails too,
            // the range becomes now to now.
            return DAYF.parse("2018-06-01");
        } catch (Exception e) {
            return new Date();
        }
    }
}

/*
 * Builds and prints X and Z end-of-day sales reports. On the server terminal, getReportData fills
 * a report from the local order tables. Other terminals ask the server for the same items over the
 * socket client and rebuild typed labels from the JSON. printReportTask does this work off the UI
 * thread, writes a plain-text log of the result, and queues a print job whose format depends on
 * region and printer. A Z run also starts EODSalesTask. The Z path goes printZ, then one or two
 * confirmation dialogs, then printZNow. The object is a lazily created singleton, so every caller
 * shares its filter map and date formats.
 */
package me.torvilix.epos.report;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.litesuits.common.io.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.FunctionLog;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.db.EODSalesTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ReportPrinter {
    public static ReportPrinter instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * filter map is shared by every report built here.
     */
    public static ReportPrinter getInstance() {
        if (instance == null) {
            instance = new ReportPrinter();
        }
        return instance;
    }

    /**
     * Prints an X report with isSystem false. With X_REPORT_BY_TERMID set, that limits the report
     * to this terminal's sales.
     */
    public void printX() {
        printX(false);
    }

    /**
     * Picks the report class first: currency code HKD1 gives EODCakeReport, otherwise the CLOVER
     * card vendor gives EODFlexReport, otherwise EODReport. It then sets the title, the terminal
     * and the date range, and returns the generated items.
     */
    public List<MultipleItem> getReportData(final ReportType rt) {
        List<MultipleItem> datas = null;
        try {
            Log.e("REPORT", "before getting data");
            EODReport report = null;
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("HKD1")) {
                report = new EODCakeReport();
            } else {
                if (ePOSApplication.CARD_VENDOR.equalsIgnoreCase("CLOVER"))
                    report = new EODFlexReport();
                else
                    report = new EODReport();
            }
            // A Z title carries the next Z id from SPIDUtils, or is blank when
            // REPORT_SKIP_DATE_TIME is set. An X report always gets the fixed title.
            if (rt.isZ)
                report.shiftTitle = ePOSApplication.REPORT_SKIP_DATE_TIME ? "" : "Z Report No." + SPIDUtils.getInstance().getIDForTag("Z");
            else
                report.shiftTitle = "X REPORT";
            // reportFilters is a shared field, so it is cleared first to drop the filter from any
            // earlier call.
            reportFilters.clear();
            ReportFilter reportFilter = new ReportFilter();
            // The range runs from the earliest order start to the latest order close, so every
            // order in the table falls inside it.
            reportFilter.from = getMinTime();
            reportFilter.to = getMaxTime();
            reportFilters.put("DATE", reportFilter);
            // Only a non-system X report with X_REPORT_BY_TERMID on is narrowed to one terminal;
            // TERMID 0 means all terminals. Example: an X request from terminal 3 with the flag on
            // gives TERMID 3, while a Z request from terminal 3 gives 0.
            if (!rt.isZ && ePOSApplication.X_REPORT_BY_TERMID && !rt.isSystem)
                report.TERMID = rt.termID;
            else
                report.TERMID = 0;
            // client_termID always records the requesting terminal, even when TERMID is 0.
            report.client_termID = rt.termID;
            datas = report.genReport(reportFilters);
            Log.e("REPORTX", "report size " + datas.size());
        } catch (Exception ex) {
            Log.e("REPORTX", "gen error " + ex.getMessage());
            // If genReport throws, or returns null so that the size log throws, the caller gets an
            // empty list instead of null.
            if (datas == null)
                datas = new ArrayList<>();
        }
        return datas;
    }

    /**
     * Generation runs in doInBackground and printing in onPostExecute, so the database or network
     * work stays off the UI thread. isZ chooses a Z or an X run, and isSystem is passed on into
     * the ReportType.
     */
    public void printReportTask(boolean isZ, boolean isSystem) {
        try {
            new AsyncTask<Void, Void, List<MultipleItem>>() {

                @Override
                protected List<MultipleItem> doInBackground(Void... voids) {
                    List<MultipleItem> datas = null;
                    try {
                        Log.e("REPORTX", "do in background");
                        // The server builds from its own database. A client sends a REPORT_XZ
                        // request to the server, whose item contents arrive as generic JSON, so
                        // process must rebuild them as label objects before they can be drawn.
                        if (ePOSApplication.IS_SERVER) {
                            datas = getReportData(new ReportType(isZ, isSystem, ePOSApplication.termID));
                        } else {
                            Log.e("REPORTX", "call server");
                            datas = WSClient.getInstance().execClientList("REPORT_XZ", new ReportType(isZ, isSystem, ePOSApplication.termID), MultipleItem.class);
                            datas = process(datas);
                        }
                        // The text log is written on every successful run, X or Z, before anything
                        // is printed.
                        writeZ(datas);
                        return datas;
                    } catch (Exception e) {
                        // Returning null makes onPostExecute skip both printing and the EOD sales
                        // task.
                        return null;
                    }
                }

                // Rebuilds items by type. Type 1 becomes a TitleLabel, and type 2 becomes a
                // NameQtyTotalLabel or a NameTotalLabel. Type 5 chart items and items of any other
                // type are not copied into the result.
                private List<MultipleItem> process(List<MultipleItem> datas) {
                    List<MultipleItem> list = new ArrayList<>();
                    for (int i = 0; i < datas.size(); i++) {
                        MultipleItem item = datas.get(i);
                        switch (item.getItemType()) {
                            // title
                            case 1:
                                item.content = JSON.parseObject(item.getContent().toString(), TitleLabel.class);
                                list.add(item);
                                break;
                            // label rows
                            case 2:
                                // The test looks for "qty" anywhere in the serialized content.
                                // JSON carrying a qty field maps to the three-column label, and
                                // anything else maps to the two-column label.
                                if (item.getContent().toString().contains("qty"))
                                    item.content = JSON.parseObject(item.getContent().toString(), NameQtyTotalLabel.class);
                                else
                                    item.content = JSON.parseObject(item.getContent().toString(), NameTotalLabel.class);
                                list.add(item);
                                break;
                            // chart data is dropped
                            case 5:
                                break;
                            default:
                                System.out.println();
                        }
                    }
                    return list;
                }

                @Override
                protected void onPostExecute(List<MultipleItem> datas) {
                    // A null or empty result prints nothing and does not start EODSalesTask, even
                    // for a Z.
                    if (datas != null && datas.size() > 0) {
                        // The first matching branch wins. HK and HK2 use the graphics format when
                        // PRINTER_GRAPHICS is set, otherwise text lines. Elsewhere the order is:
                        // Clover vendor with CLOVER_FLEX, then a Clover printer, then an NCS
                        // printer, then a TPV printer, then EODReport text lines.
                        if (ePOSApplication.isHK() || ePOSApplication.isHK2()) {
                            if (ePOSApplication.PRINTER_GRAPHICS) {
                                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFormat(datas));
                            } else {
                                List<String> rpts = new EODReport().drawReport(datas);
                                HardwareManager.getHM(ePOSApplication.context).addJob(rpts);
                            }
                        } else {
                            if (ePOSApplication.CARD_VENDOR.equalsIgnoreCase("CLOVER") && ePOSApplication.CLOVER_FLEX) {
                                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFlexFormat(datas));
                            } else if( CloverUtils.isCLOVERPrinter()){
                                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFlexFormat(datas));
                            }else if( NCSUtils.isNCSPrinter()){
                                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportNCSFormat(datas));
                            }else if( NCSUtils.isTPVPrinter()){
                                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportTPVFormat(datas));
                            } else {
                                List<String> rpts = new EODReport().drawReport(datas);
                                Log.e("rEPORt","rpts size "+rpts.size());
                                for(int i=0;i<rpts.size();i++)
                                    Log.e("REPROT",rpts.get(i));
                                HardwareManager.getHM(ePOSApplication.context).addJob(rpts);
                            }
                        }
                        // EODSalesTask is started only for a Z that produced data, after its print
                        // job has been queued.
                        if (isZ)
                            new EODSalesTask(ePOSApplication.context).execute();
                    }
                }
            }.execute();
        } catch (Exception ex) {
        }

    }

    public void printX(boolean isSystem) {
       printReportTask(false,isSystem);
    }

    /**
     * When EODZ_SKIP_CHECK_OPENED_CHECK is set, open orders block the Z with an alert shown for
     * 3000 ms. Otherwise open orders add an extra confirmation before the normal one. The Z itself
     * runs only after the final OK.
     */
    public void printZ() {
        if (ePOSApplication.EODZ_SKIP_CHECK_OPENED_CHECK && ePOSApplication.hasOpenOrder()) {
            UIManager.alertUI("Not Allowed With Checks Still Opened!", 3000);
        } else if (ePOSApplication.hasOpenOrder())
            showConfirmOpenedOrder();
        else
            showConfirmEOD();
    }

    /**
     * Draws the items as text, strips the formatting and writes the lines under /sdcard/zfiles.
     * The file name joins site name, store number, terminal and a DAYZ timestamp, e.g.
     * Z-site-store-term-timestamp.log. Old files are pruned before the new one is written, so the
     * folder can hold 61 files afterwards. Failures are only logged.
     */
    private void writeZ(List<MultipleItem> datas) {
        try {
            EODReport eod = new EODReport();
            List<String> rpts = eod.drawReport(datas);
            List<String> rpts2 = eod.removeFormat(rpts);
            File f = new File("/sdcard/zfiles");
            if (!f.exists())
                f.mkdir();
            cleanFolder(f);
            String fileName = "Z-" + ePOSApplication.WBO_SITE_NAME + "-" + ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + DAYZ.format(new Date());
            FileUtils.writeLines(new File("/sdcard/zfiles/" + fileName + ".log"), rpts2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File sorts by pathname, and the names share a prefix followed by a sortable timestamp, so
     * for one terminal the first entries are the oldest. Example: with 65 files, toDel is 5 and
     * the first five in sorted order are deleted, leaving 60.
     */
    private void cleanFolder(File f) {
        File files[] = f.listFiles();
        if (files.length > 60) {
            Arrays.sort(files);
            int toDel = files.length - 60;
            for (int i = 0; i < toDel; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Cancel only closes the dialog. OK closes it and opens the normal end-of-day confirmation, so
     * a day with open checks needs two confirmations.
     */
    private void showConfirmOpenedOrder() {
        final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
        dialog.isTitleShow(false)
                .cornerRadius(5)
                .content("\nThere are still checks not closed\nAre you sure to close the day?\n\n")
                .contentTextSize(20)
                .contentGravity(Gravity.CENTER)
                .contentTextColor(Color.BLACK)
                .dividerColor(Color.parseColor("#222222"))
                .btnTextSize(30f, 30f)
                .btnText("Cancel", "OK")
                .widthScale(0.45f)
                .heightScale(0.8f)
                .show();
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        showConfirmEOD();
                    }
                });
    }

    /**
     * Raw map keyed by filter name. Every builder here clears it and puts a single "DATE" entry.
     */
    HashMap reportFilters = new HashMap();

    /**
     * Used only to parse the fallback start time in getMinTime.
     */
    DateFormat DAYF2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Reads the earliest order start time, typed as DATE_STRING so that column 0 comes back as a
     * Date. If the query fails or the table is empty (MIN gives null), it falls back to a fixed
     * early date parsed with DAYF2. If that parse fails, it uses the current time.
     */
    private Date getMinTime() {
        Date r = null;
        try {
            String query = "select MIN(startTime) from ordermain";
            Dao<Order, Integer> emsOrderDao = DAO.getInstance().getDao(Order.class);
            GenericRawResults<Object[]> rawResults = emsOrderDao.queryRaw(query, new DataType[]{DataType.DATE_STRING});
            Object[] firstResult = rawResults.getFirstResult();
            r = (Date) (firstResult[0]);
            rawResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (r == null) {
            try {
                r = DAYF2.parse("1900-01-01 00:00:00");
            } catch (ParseException e) {
                r = new Date();
            }
        }
        return r;
    }

    /**
     * Reads the latest order close time. Any failure or a null result gives the current time, and
     * errors are not logged.
     */
    private Date getMaxTime() {
        Date r = null;
        try {
            String query = "select MAX(closeTime) from ordermain";
            Dao<Order, Integer> emsOrderDao = DAO.getInstance().getDao(Order.class);
            GenericRawResults<Object[]> rawResults = emsOrderDao.queryRaw(query, new DataType[]{DataType.DATE_STRING});
            Object[] firstResult = rawResults.getFirstResult();
            r = (Date) (firstResult[0]);
            rawResults.close();
        } catch (Exception e) {
        }
        if (r == null)
            r = new Date();
        return r;
    }

    DateFormat DAYF = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressWarnings("unused")
    private Date getLastZTime() {
        try {
            Dao<FunctionLog, Integer> dao = DAO.getInstance().getDao(FunctionLog.class);
            List<FunctionLog> logs = dao.queryForEq("functionID", FunctionList.Z);
            if (logs != null && logs.size() > 0)
                return logs.get(logs.size() - 1).recordTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return DAYF.parse("2018-06-01");
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Hyphen-separated timestamp for the log file name, so the name has no spaces or colons and
     * sorts in time order.
     */
    DateFormat DAYZ = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * A handheld gets a short message in larger text on a wider dialog. Other terminals are warned
     * that terminal and user X reports will be cleared. OK starts the Z.
     */
    private void showConfirmEOD() {
        final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
        if (ePOSApplication.IS_HAND_HELD)
            dialog.isTitleShow(false)
                    .cornerRadius(5)
                    .content("\nAre you sure to close the day?\n")
                    .contentTextSize(50)
                    .contentGravity(Gravity.CENTER)
                    .contentTextColor(Color.BLACK)
                    .dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30f, 30f)
                    .btnText("Cancel", "OK")
                    .widthScale(0.9f)
                    .heightScale(0.8f)
                    .show();
        else
            dialog.isTitleShow(false)
                    .cornerRadius(5)
                    .content("\nPlease ensure you have taken all terminal x & user x reports\n as these will be cleared!\n\nAre you sure to close the day?\n\n")
                    .contentTextSize(30)
                    .contentGravity(Gravity.CENTER)
                    .contentTextColor(Color.BLACK)
                    .dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30f, 30f)
                    .btnText("Cancel", "OK")
                    .widthScale(0.45f)
                    .heightScale(0.8f)
                    .show();
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        // printZNow does not use its View argument, so null is passed.
                        printZNow(null);
                    }
                });
    }

    /**
     * Runs on the caller's thread and always covers all terminals (TERMID 0). Unlike
     * printReportTask, it writes no log file and does not start EODSalesTask.
     */
    public void printShortZ() {
        try {
            ShortEODReport eod = new ShortEODReport();
            eod.shiftTitle = ePOSApplication.REPORT_SKIP_DATE_TIME ? "" : "Z Report No." + SPIDUtils.getInstance().getIDForTag("Z");
            reportFilters.clear();
            ReportFilter reportFilter = new ReportFilter();
            reportFilter.from = getMinTime();
            reportFilter.to = getMaxTime();
            reportFilters.put("DATE", reportFilter);
            eod.TERMID = 0;
            eod.genReport(reportFilters);
            List<String> rpts = eod.drawReport();
            HardwareManager.getHM(ePOSApplication.context).addJob(rpts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full Z on the caller's thread, with no open-order check, no log file and no
     * EODSalesTask. Class selection adds EODHKReport for HK with graphics. Output is the graphics
     * format for HK or HK2 with graphics, the flex format for the CLOVER vendor, and otherwise the
     * report's own drawn text.
     */
    public void printNormalZ() {
        try {
            EODReport report = null;
            if (ePOSApplication.currency.getCode().equalsIgnoreCase("HKD1")) {
                report = new EODCakeReport();
            } else {
                if (ePOSApplication.isHK() && ePOSApplication.PRINTER_GRAPHICS) {
                    report = new EODHKReport();
                } else {
                    if (ePOSApplication.CARD_VENDOR.equalsIgnoreCase("CLOVER"))
                        report = new EODFlexReport();
                    else
                        report = new EODReport();
                }
            }
            report.shiftTitle = ePOSApplication.REPORT_SKIP_DATE_TIME ? "" : "Z Report No." + SPIDUtils.getInstance().getIDForTag("Z");
            reportFilters.clear();
            ReportFilter reportFilter = new ReportFilter();
            reportFilter.from = getMinTime();
            reportFilter.to = getMaxTime();
            report.TERMID = 0;
            reportFilters.put("DATE", reportFilter);
            List<MultipleItem> datas = report.genReport(reportFilters);
            if ((ePOSApplication.isHK() || ePOSApplication.isHK2()) && ePOSApplication.PRINTER_GRAPHICS) {
                HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFormat(datas));
            } else {
                if (ePOSApplication.CARD_VENDOR.equalsIgnoreCase("CLOVER")) {
                    HardwareManager.getHM(ePOSApplication.context).addJob(new ReportFlexFormat(datas));
                } else {
                    List<String> rpts = report.drawReport();
                    HardwareManager.getHM(ePOSApplication.context).addJob(rpts);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Z entry point reached after confirmation; a Z is never a system report here.
     */
    public void printZNow(View view) {
        printReportTask(true,false);
    }

}

/*
 * Serializes printing through one bounded queue. Producers call addJob with any job object, and
 * call loops forever on whichever thread runs it, taking jobs one at a time and dispatching each
 * to a handler chosen by the job's exact runtime class. The constructor fills the class-to-handler
 * map once: the ToPrint handler is loaded by reflection from a setting, and the NCSTicket handler
 * depends on NCSUtils.isVerifone(). After each job is handled, the hardware manager's addWOJobs is
 * called. A failing job is logged, and the loop moves on to the next one.
 */
package me.torvilix.epos.hardware.printing;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.data.PayInOut;
import me.torvilix.epos.data.Stock;
import me.torvilix.epos.data.StockStatusHolder;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.HtmlPrint;
import me.torvilix.epos.hardware.igtpv.data.report.ReportRoot;
import me.torvilix.epos.hardware.ingenico.data.CardCancelled;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.printjobhandler.CloverTicketHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.CustomTicketHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.ValreFenTicketHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.IPrintJobHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.KickDrawerHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.NCSReportHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.NCSTicketHandler20220822;
import me.torvilix.epos.hardware.printing.printjobhandler.NCSTicketHandlerNonVerifone;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintClockHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintCreditCardHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintCreditCardTPVHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintEODReportTPVHtmlHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintHtmlHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintPayInOutHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintReportFlexHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintReportHKHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintReportHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintReportNCSHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintReportTPVHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintStockHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintStockStatusHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.PrintTableNoChangeHandler;
import me.torvilix.epos.hardware.printing.printjobhandler.WWLTicketHandler;
import me.torvilix.epos.report.ReportFlexFormat;
import me.torvilix.epos.report.ReportFormat;
import me.torvilix.epos.report.ReportNCSFormat;
import me.torvilix.epos.report.ReportTPVFormat;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

public class PrintJobManager implements Callable {
    /**
     * Holds at most 1000 pending jobs; addJob drops new jobs rather than blocking when it is full.
     */
    BlockingQueue printerJobs = new ArrayBlockingQueue(1000);
    String TAG = "PJM";
    /**
     * Keyed by exact class. A subclass such as CloverTicket or NCSTicket needs its own entry,
     * because lookup never falls back to ToPrint's handler.
     */
    private final HashMap<Class, IPrintJobHandler> pjobHandersMap = new HashMap<>();
    private final ExecutorService executorService = null;

    public PrintJobManager(){
        pjobHandersMap.put(KickDrawer.class, new KickDrawerHandler());
        String pjobhandermode = SettingsUtils.getString("PJOBH", "STD");
        // the ToPrint handler class is picked by name from the PJOBH setting
        try {
            // For example, a setting of STD loads ToPrintSTDHandler from the printjobhandler
            // package. If that class is missing or is not an IPrintJobHandler, the exception is
            // printed and ToPrint gets no entry, so ToPrint jobs later fail at dispatch and are
            // only logged.
            pjobHandersMap.put(ToPrint.class, (IPrintJobHandler) Class.forName("me.torvilix.epos.hardware.printing.printjobhandler.ToPrint" + pjobhandermode + "Handler").newInstance());
        }catch(Exception e){e.printStackTrace();}

        // CashDeclare and PayInOut share one handler class but get separate instances.
        pjobHandersMap.put(CashDeclare.class, new PrintPayInOutHandler());
        pjobHandersMap.put(PayInOut.class, new PrintPayInOutHandler());
        // Any ArrayList job goes to PrintReportHandler whatever its element type; other List
        // implementations have no entry.
        pjobHandersMap.put(ArrayList.class, new PrintReportHandler());
        pjobHandersMap.put(ReportFormat.class, new PrintReportHKHandler());
        pjobHandersMap.put(ReportFlexFormat.class, new PrintReportFlexHandler());
        pjobHandersMap.put(ReportNCSFormat.class, new PrintReportNCSHandler());
        pjobHandersMap.put(ReportTPVFormat.class, new PrintEODReportTPVHtmlHandler());

        pjobHandersMap.put(Stock.class, new PrintStockHandler());
        pjobHandersMap.put(EmployeeTS.class, new PrintClockHandler());
        // CardCancelled here and CreditCardReceipt below both map to PrintCreditCardHandler.
        pjobHandersMap.put(CardCancelled.class, new PrintCreditCardHandler());
        pjobHandersMap.put(HtmlPrint.class, new PrintHtmlHandler());
        pjobHandersMap.put(CreditCardReceipt.class, new PrintCreditCardHandler());
        pjobHandersMap.put(ToTicket.class, new WWLTicketHandler());
        pjobHandersMap.put(ValreFenTicket.class, new ValreFenTicketHandler());

        pjobHandersMap.put(TPVTicket.class, new PrintCreditCardTPVHandler());
        pjobHandersMap.put(ReportRoot.class, new PrintReportTPVHandler());

        pjobHandersMap.put(ToChangeTableNoTicket.class, new PrintTableNoChangeHandler());
        // Chosen once at construction, so a later change in NCSUtils.isVerifone() does not affect
        // this instance.
        if (NCSUtils.isVerifone()) pjobHandersMap.put(NCSTicket.class, new NCSTicketHandler20220822());
        else pjobHandersMap.put(NCSTicket.class, new NCSTicketHandlerNonVerifone());
        pjobHandersMap.put(CloverTicket.class, new CloverTicketHandler());
        pjobHandersMap.put(CustomTicket.class, new CustomTicketHandler());
        pjobHandersMap.put(NCSBatchReport.class, new NCSReportHandler());

        pjobHandersMap.put(StockStatusHolder.class, new PrintStockStatusHandler());


    }

    public void addJob(Object printJob){
        // When the queue is full the job is dropped with no log or error. A null job throws
        // NullPointerException at the log line before it reaches the queue.
        if(printerJobs.remainingCapacity()>0) {
            LogUtils.e(TAG, "adding " + printJob.getClass());
            printerJobs.add(printJob);
        }
    }


    @Override
    public Object call() throws Exception {
        // call never returns normally, so whatever thread runs it stays tied to printing for good.
        while(true){
            try {
                // Blocks until a job arrives. An interrupt surfaces as InterruptedException, which
                // the catch below logs before the loop continues.
                Object job = printerJobs.take();
                LogUtils.e(TAG, "got " + job.getClass());
                // An unmapped class yields null here, and the getClass call on the next line then
                // throws, so the job is logged as an error and skipped.
                IPrintJobHandler jobHandler = pjobHandersMap.get(job.getClass());
                Log.e(TAG, "printjobhandler " + jobHandler.getClass().toString());
                jobHandler.handle(job);
                // Reached only after handle returns; if handle throws, this call is skipped for
                // that job.
                HardwareManager.getHM(ePOSApplication.context).addWOJobs();
            }catch(Exception ex){
                Log.e(TAG, "got job error " + ex.getMessage());
            }
        }
    }
}

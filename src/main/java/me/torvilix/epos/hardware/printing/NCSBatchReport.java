/*
 * Print job holding a result string, which PrintJobManager routes to NCSReportHandler.
 */
package me.torvilix.epos.hardware.printing;

public class NCSBatchReport {
    public String result;

    public static NCSBatchReport getToPrint(String result){
        NCSBatchReport n = new NCSBatchReport();
        n.result = result;
        return n;
    }


}

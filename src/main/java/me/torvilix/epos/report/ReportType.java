/*
 * Report request: Z or X, system-wide or not, and the requesting terminal. It is sent to the
 * server as the REPORT_XZ payload.
 */
package me.torvilix.epos.report;

public class ReportType {
    public Boolean isZ = false;
    public Boolean isSystem = false;
    public Integer termID = 0;
    public ReportType() {
    }
    public ReportType(Boolean isZ, Boolean isSystem, Integer termID) {
        this.isZ = isZ;
        this.isSystem = isSystem;
        this.termID = termID;
    }
}

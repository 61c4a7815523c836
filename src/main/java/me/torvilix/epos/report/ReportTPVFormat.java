/*
 * Holds report items so that the hardware manager can queue them as a job for a TPV printer.
 */
package me.torvilix.epos.report;

import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public class ReportTPVFormat {
    public List<MultipleItem> datas;

    public ReportTPVFormat(List<MultipleItem> datas) {
        this.datas = datas;
    }
}

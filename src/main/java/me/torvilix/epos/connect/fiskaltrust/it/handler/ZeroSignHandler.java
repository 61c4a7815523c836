/*
 * Builds a zero receipt request: the base request with the zero receipt case, reference "ZERO" and
 * no charge or pay items. getMode reports MODE_ZERO_RECEIPT, and handleResponse ignores the job
 * and always returns 0.
 */
package me.torvilix.epos.connect.fiskaltrust.it.handler;

import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;

public class ZeroSignHandler extends AbstractSignHandler {
    @Override
    public FtSaleRequest buildRequest(Order order) {
        FtSaleRequest request = super.buildRequest(order);
        request.ftReceiptCase = ITReceiptCase.ZERO_RECEIPT_CASE;
        request.cbReceiptReference = "ZERO";
        return request;
    }

    @Override
    public int getMode() {
        return RequestMode.MODE_ZERO_RECEIPT;
    }

    @Override
    public int handleResponse(JobQueue req){
        return 0;
    };

}

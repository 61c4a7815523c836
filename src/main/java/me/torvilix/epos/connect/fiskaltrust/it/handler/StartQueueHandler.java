/*
 * Builds the queue start request: the base request with the queue-start receipt case, reference
 * "START QUEUE" and no charge or pay items. getMode reports MODE_START, and handleResponse ignores
 * the job and always returns 0.
 */
package me.torvilix.epos.connect.fiskaltrust.it.handler;

import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;

public class StartQueueHandler extends AbstractSignHandler {
    @Override
    public FtSaleRequest buildRequest(Order order) {
        FtSaleRequest request = super.buildRequest(order);
        request.ftReceiptCase = ITReceiptCase.QUEUE_START_RECEIPT_CASE;
        request.cbReceiptReference = "START QUEUE";
        return request;
    }

    @Override
    public int getMode() {
        return RequestMode.MODE_START;
    }

    @Override
    public int handleResponse(JobQueue req) {
        return 0;
    }


}

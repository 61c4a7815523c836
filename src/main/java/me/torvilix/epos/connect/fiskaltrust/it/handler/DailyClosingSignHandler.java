/*
 * Takes the request built by AbstractSignHandler.buildRequest and replaces only the receipt case
 * and the receipt reference with the daily closing ones; every other field stays as the base class
 * sets it.
 */
package me.torvilix.epos.connect.fiskaltrust.it.handler;

import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.it.ITReceiptCase;
import me.torvilix.epos.connect.fiskaltrust.it.RequestMode;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;

/**
 * Builds the daily closing receipt, with no charge or pay items. The response is ignored.
 */
public class DailyClosingSignHandler extends AbstractSignHandler {

    @Override
    public FtSaleRequest buildRequest(Order order) {
        FtSaleRequest request = super.buildRequest(order);
        request.ftReceiptCase = ITReceiptCase.DAILY_CLOSING_CASE;
        request.cbReceiptReference = ITReceiptCase.TICKET_DAILY_RECEIPT_REFERENCE;
        return request;
    }

    @Override
    public int getMode() {
        return RequestMode.MODE_DAILY;
    }

    @Override
    public int handleResponse(JobQueue req) {
        // Returns 0 for every job without reading it.
        return 0;
    }
}

package me.torvilix.epos.connect.fiskaltrust.it.handler;

import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;

/**
 * Builds the request of one request mode and handles its stored answer.
 */
public interface SignHandler {
    FtSaleRequest buildRequest(Order order);

    /**
     * The RequestMode constant this handler serves, such as MODE_DAILY for the daily closing.
     */
    int getMode();

    int handleResponse(JobQueue req);
}

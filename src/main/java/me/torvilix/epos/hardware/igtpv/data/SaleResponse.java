package me.torvilix.epos.hardware.igtpv.data;

/**
 * The terminal's answer to a payment, refund or last-ticket call: result code 0 with a ticket of
 * status "0" is an approved transaction for the order orderId.
 */
public class SaleResponse {
    /**
     * orderId ties the answer to the order the request was for.
     */
    public String orderId;
    public int resultCode;
    public String resultMessage;
    /**
     * Result code 0 alone is not approval; the ticket status must also be "0".
     */
    public Ticket ticket;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }
}

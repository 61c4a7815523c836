/*
 * Describes moving one order from one table ID to another, as public fields with plain getters and
 * setters.
 */
package me.torvilix.epos.socketio.data;

public class ChangeTableNoInfo {
    public Long orderID;
    public String fromTableID;
    public String toTableID;
    /**
     * The constructor's old and new table IDs become fromTableID and toTableID.
     */
    public ChangeTableNoInfo(Long orderID, String oldTableID, String newTableID){
        this.orderID = orderID;
        this.fromTableID = oldTableID;
        this.toTableID = newTableID;
    }
    public Long getOrderID() {
        return orderID;
    }

    public void setOrderID(Long orderID) {
        this.orderID = orderID;
    }

    public String getFromTableID() {
        return fromTableID;
    }

    public void setFromTableID(String fromTableID) {
        this.fromTableID = fromTableID;
    }

    public String getToTableID() {
        return toTableID;
    }

    public void setToTableID(String toTableID) {
        this.toTableID = toTableID;
    }
}

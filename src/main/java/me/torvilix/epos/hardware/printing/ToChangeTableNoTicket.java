/*
 * Print job holding an order ID with from and to table strings, routed to
 * PrintTableNoChangeHandler.
 */
package me.torvilix.epos.hardware.printing;

public class ToChangeTableNoTicket {
    public Long orderID;
    public String fromTable;
    public String toTable;

    /**
     * Leaves every field null until getToPrint or the caller sets them.
     */
    public ToChangeTableNoTicket() {
    }

    public static ToChangeTableNoTicket getToPrint(Long orderID,String fromTable,String toTable){
        ToChangeTableNoTicket c = new ToChangeTableNoTicket();
        c.orderID = orderID;
        c.fromTable = fromTable;
        c.toTable = toTable;
        return c;
    }
}

/*
 * Puts load on order saving by starting two background threads that build and save small two-item
 * orders without end, one thread every 200 ms and the other every 100 ms. A placeholder current
 * order with id -1 is set first. Each save goes through SaveOrderTask. Any exception while
 * building an order or starting its task is swallowed, so the loops keep going.
 */
package me.torvilix.epos.service.db;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;

public class StressTest {

    public void saveDBService() {
    }

    public void test() {
        Order order = new Order();
        order.id = -1L;
        ePOSApplication.setCurrentOrder(order);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run is never changed, so this thread loops until the process ends.
                boolean run = true;
                while(run) {
                    // runAll true gives the two items quantities 1 and 2.
                    testSaveOrderTask(true, 0);
                    try {
                        Thread.sleep(200);
                    }catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean run = true;
                while(run) {
                    // runAll false gives quantities 3 and 4 instead, so orders from this thread
                    // differ from the other thread's orders.
                    testSaveOrderTask(false, 0 );
                    try {
                        Thread.sleep(100);
                    }catch(InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }).start();


    }

    /**
     * Builds an order on table tableid, closes it for the current employee, and adds two items
     * priced 1 each with zero discount, each line total updated after its fields are set.
     */
    public void testSaveOrderTask(boolean runAll, long tableid) {
        try{
            Order order = new Order();
            order.tableID = ""+ tableid ;
            order.closeOrder(ePOSApplication.employee);
            Orderitem orderitem = new Orderitem();
            orderitem.department_id = 1L;
            orderitem.department_name = "d1";
            orderitem.itemID = 1L;
            orderitem.name = "1";
            orderitem.majorgroup_id = 1L;
            orderitem.majorgroup_name = "m1";
            orderitem.qty = runAll ? 1 : 3;
            orderitem.price = 1d;
            orderitem.discAmount = 0d;
            orderitem.updateLineTotal();
            order.orderitems.add(orderitem);

            orderitem = new Orderitem();
            orderitem.department_id = 2L;
            orderitem.department_name = "d2";
            orderitem.itemID = 2L;
            orderitem.name = "2";
            orderitem.majorgroup_id = 2L;
            orderitem.majorgroup_name = "m2";
            orderitem.qty = runAll ? 2 : 4;
            orderitem.price = 1d;
            orderitem.discAmount = 0d;
            orderitem.updateLineTotal();
            order.orderitems.add(orderitem);

            // Totals are computed on the order before it is passed to SaveOrderTask.
            order.getTotal();
            SaveOrderTask sot = new SaveOrderTask(order, ePOSApplication.employee, true);
            sot.execute();
        }catch(Exception e) {

        }
    }


}

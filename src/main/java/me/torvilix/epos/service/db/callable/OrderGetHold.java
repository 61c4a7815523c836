/*
 * Loads the open hold order for a staff member: the lowest-id ordermain row that is not closed,
 * has ordertype 1 and no table, and was started by the given staff id. The order is then filled
 * with its items, taxes, tickets, void logs and pay void logs, each read by orderid. Tenders and
 * financials are added next, and finally updateItems is run. Failures yield null or a partly
 * loaded order rather than an exception.
 */
package me.torvilix.epos.service.db.callable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderPayVoidLog;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDBCallable;

public class OrderGetHold implements IDBCallable<Long, Order> {

    private Long employeeID;
    private Order order;
    public OrderGetHold() {

    }

    @Override
    public DBServiceType getType() {
        return DBServiceType.GET_HOLD_ORDER;
    }

    @Override
    public void setInput(Long param) {
        this.employeeID = param;
    }

    @Override
    public Order call() {
        Order order = null;
        try{
            // The input passed to setInput is used as the startByStaffid value.
            long termID = employeeID;
            Dao<Order, Long> ordertDao = DAO.getInstance().getDao(Order.class);
            String orderSql = "select id from ordermain where isclosed = 0 AND ordertype = 1 AND tableid is null "
                    + " AND startByStaffid = " + termID
                    + " ORDER BY id";
            GenericRawResults<Object[]> ordersResult = ordertDao.queryRaw(orderSql, new DataType[]{DataType.LONG});
            // getFirstResult gives null when no row matches, so orderRow[0] throws and the outer
            // catch leads to returning null.
            Object[] orderRow = ordersResult.getFirstResult();
            long orderID = (Long) orderRow[0];
            if(orderID <= 0) return order;
            order = ordertDao.queryForId(orderID);
            try{
                Dao<Orderitem, Long> orderItemDao = DAO.getInstance().getDao(Orderitem.class);
                order.orderitems = orderItemDao.queryForEq("orderid", order.id);

                Dao<OrderTax, Long> ordertaxDao = DAO.getInstance().getDao(OrderTax.class);
                order.ordertaxs = ordertaxDao.queryForEq("orderid", order.id);

                Dao<Orderticket, Long> orderticketDao = DAO.getInstance().getDao(Orderticket.class);
                order.ordertickets = orderticketDao.queryForEq("orderid", order.id);

                Dao<OrderVoidLog, Long> orderlogDao = DAO.getInstance().getDao(OrderVoidLog.class);
                order.voids  = orderlogDao.queryForEq("orderid", order.id);

                Dao<OrderPayVoidLog, Long> orderpayVoidLogDao = DAO.getInstance().getDao(OrderPayVoidLog.class);
                order.payVoids  = orderpayVoidLogDao.queryForEq("orderid", order.id);

                Dao<OrderTender, Long> orderTenderDao = DAO.getInstance().getDao(OrderTender.class);
                List<OrderTender> orderTenders   = orderTenderDao.queryForEq("orderid", order.id);
                Dao<OrderFinancial, Long> orderFinancialDao = DAO.getInstance().getDao(OrderFinancial.class);
                List<OrderFinancial> orderFinancials   = orderFinancialDao.queryForEq("orderid", order.id);

                // Tenders and financials are paired by list position. A tender is kept if isTender
                // is set, and the financial at the same index is kept only if it is not. If the
                // financial list is shorter, the index error is caught below and the order is
                // returned without updateItems having run.
                for(int i = 0 ; i< orderTenders.size(); i++) {
                    OrderTender ot = orderTenders.get(i);
                    if(ot.isTender)order.orderTenders.add(ot);
                    OrderFinancial of = orderFinancials.get(i);
                    if(!of.isTender)order.orderFinancials.add(of);
                }
                order.updateItems();

            }catch(Exception e){

            }
        }catch(Exception e){

        }

        return order;
    }

}

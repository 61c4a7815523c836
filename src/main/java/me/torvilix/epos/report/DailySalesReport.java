/*
 * Produces one row per calendar day of orders in the report window, showing the order count, the
 * summed order total and a percentage, followed by a total row. The query groups orders by the
 * date part of their last time. The rows are rendered only after every day has been read, because
 * the grand total must be known first.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class DailySalesReport extends BaseReport {

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {

        super.genReport(filters);
        super.addItemQtyTotal();
        double totalQty = 0;
        double totalAmount = 0;
        try {
            Dao<Order, Long> orderDao = DAO.getInstance().getDao(Order.class);
            String sql = "select date(lasttime) as day, count(id) as ttlqty,sum(ordertotal) as ttlamt "
                    + " from ordermain " +
                    " where lasttime " + getTimeWhere()
                    + " group by day Order By day ASC";
            // The count is read as a double to fit NameQtyTotal and is cast back to int for
            // display.
            GenericRawResults<Object[]> results = orderDao.queryRaw(sql, new DataType[]{DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});
            totalAmount = 0;
            for (Object[] x : results) {
                NameQtyTotal nt = new NameQtyTotal(
                        "" + x[0],
                        ((Double) x[1]).doubleValue(),
                        ((Double) x[2]).doubleValue());
                lists.add(nt);
                totalQty += ((Double) x[1]);
                totalAmount += ((Double) x[2]);
            }
            results.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ttlAmt is static, so it is set to this report's grand total before the loop that calls
        // getPercent. If the query failed, the days read before the failure are still rendered,
        // and the totals cover only those days.
        NameQtyTotal.ttlAmt = totalAmount;
        for (NameQtyTotal t : lists) {
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(
                    t.name, "" + (int) (t.qty), PRICEF.format(t.total), PRICEF.format(t.getPercent()) + "%")));
        }
        addLine();
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "" + (int) (totalQty), PRICEF.format(totalAmount))));
        addBlank();
        addBlank();
        return datas;
    }

    @Override
    public String getName() {
        return ("Daily Sales Report");
    }
}

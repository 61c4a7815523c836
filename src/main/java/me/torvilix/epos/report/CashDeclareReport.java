/*
 * Builds the cash declaration report as display rows in three sections, each read with raw SQL
 * limited to the current time window. Media Sales totals tendered payments per pay type and adds
 * gross sales per major group. Cash Balance starts from the cash taken and applies pay-ins,
 * pick-ups and pay-outs to reach the drawer amount. Media Declare sets declared totals per pay
 * type against the actual figures. The actual totals from the first section and the drawer amount
 * from the second feed the third, so the sections must run in this order.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.MediaDeclareItem;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class CashDeclareReport extends BaseReport {

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {

        super.genReport(filters);

        try {
            //media sales
            datas.add(new MultipleItem(1, 1, new TitleLabel("Media Sales", 3, 20)));
            //change
            addBlank();
            Dao<Orderitem, Long> orderitemDao = DAO.getInstance().getDao(Orderitem.class);
            int change = 0;
            // Counts negative cash tenders (payid 1), which are the change handed back. These rows
            // share the cash pay id, so their count is taken off the cash quantity below.
            GenericRawResults<Object[]> changeQtyQuery = orderitemDao.queryRaw("select count(id) as cnt from orderpay " +
                    " where ordertime " + getTimeWhere()
                    + " AND isTender =1 and payid = 1 and total < 0 ", new DataType[]{DataType.INTEGER});
            for (Object[] x : changeQtyQuery) {
                change = ((Integer) x[0]).intValue();
            }

            // One row per tendered pay type: its id, its name, the number of payment rows and
            // their summed total. For cash, the summed total already nets out the negative change
            // rows.
            GenericRawResults<Object[]> results0 = orderitemDao.queryRaw("select payid, name,count(id) as ttlqty,sum(total) as linetotal "
                    + " from orderpay " +
                    " where ordertime " + getTimeWhere()
                    + " AND isTender =1 group by payid ", new DataType[]{DataType.LONG, DataType.STRING, DataType.INTEGER, DataType.DOUBLE});
            HashMap<Long, CashDeclare> actualCashMap = new HashMap<>(10);
            int totalQty = 0;
            double totalAmount = 0;
            int cashQty = 0;
            double cashAmount = 0;
            for (Object[] x : results0) {
                String name = (String) x[1];
                // A pay type named change is shown as Cash, but the CashDeclare stored below keeps
                // the raw name.
                if (("change").equalsIgnoreCase(name))
                    name = "Cash";
                long payID = ((Long) x[0]).longValue();
                int qty = ((Integer) x[2]).intValue();
                // Example: 13 cash rows, of which 3 are change, give a quantity of 10, while the
                // amount keeps the full sum.
                if (payID == 1) {
                    qty = qty - change;
                }
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("" + name, "" + qty, PRICEF.format(x[3]), "")));
                if (payID == 1) {
                    // Cash quantity and amount are kept for the Cash Taken line and as the
                    // starting drawer balance.
                    cashQty = ((Integer) x[2]).intValue() - change;
                    cashAmount = ((Double) x[3]);
                }
                totalQty += qty;
                totalAmount += ((Double) x[3]);
                // Holds the actual total per pay id, which Media Declare looks up later.
                CashDeclare cd = new CashDeclare();
                cd.payID = ((Long) x[0]);
                cd.name = (String) x[1];
                cd.total = ((Double) x[3]);
                actualCashMap.put(new Long(cd.payID), cd);
            }
            results0.close();
            addLine();
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("TOTAL :", "" + totalQty, PRICEF.format(totalAmount), "")));
            addBlank();
            // Gross sales add each major group's line total and its major group discount amount
            // across the window. The per-group rows go to lists, not to the displayed rows.
            String sql = "select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal+mjgDiscAmt) as ttlamt "
                    + " from orderitem " +
                    " where recordtime " + getTimeWhere()
                    + " group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";
            GenericRawResults<Object[]> results = orderitemDao.queryRaw(sql, new DataType[]{DataType.LONG, DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});
            double grossSales = 0;
            for (Object[] x : results) {
                NameQtyTotal nt = new NameQtyTotal(
                        "" + x[1],
                        ((Double) x[2]).doubleValue(),
                        ((Double) x[3]).doubleValue());
                lists.add(nt);
                grossSales += ((Double) x[3]);
            }
            results.close();
            //gross sales
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales", "", PRICEF.format(grossSales))));
            addBlank();
            //cash balance
            datas.add(new MultipleItem(1, 1, new TitleLabel("Cash Balance", 3, 20)));
            addBlank();
            long cashPayIn = 0;
            double cashPayInA = 0;
            long cashPickUp = 0;
            double cashPickUpA = 0;

            //payInOut
            sql = "select payid, name,count(id) as ttlqty,sum(total) as linetotal "
                    + " from payinout " +
                    " where ordertime " + getTimeWhere()
                    + " group by payid";
            GenericRawResults<Object[]> otherPayInOuts = orderitemDao.queryRaw(sql, new DataType[]{DataType.LONG, DataType.STRING, DataType.LONG, DataType.DOUBLE});
            List<Object[]> payOuts = new ArrayList<>();
            // The drawer balance starts from the cash taken. The pay id shown as Float Paid In
            // adds to it, the one shown as Cash Pick-up subtracts, and every other pay-in-out id
            // counts as a pay-out that is subtracted and listed. Example: 500 cash, 100 float, a
            // 200 pick-up and a 30 pay-out leave 370.
            double netAmount = cashAmount;
            for (Object[] x : otherPayInOuts) {
                long payId = ((Long) x[0]);
                if (payId == 2021) {
                    cashPayIn = ((Long) x[2]).longValue();
                    cashPayInA = ((Double) x[3]).doubleValue();
                    netAmount += ((Double) x[3]).doubleValue();
                } else if (payId == 2015) {
                    cashPickUp = ((Long) x[2]).longValue();
                    cashPickUpA = ((Double) x[3]).doubleValue();
                    netAmount -= ((Double) x[3]).doubleValue();
                } else {
                    payOuts.add(x);
                    netAmount -= ((Double) x[3]).doubleValue();
                }
            }
            // The sign in the fourth column shows how each line moved the drawer balance above.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Taken", "" + cashQty, PRICEF.format(cashAmount), "+")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Float Paid In", "" + cashPayIn, PRICEF.format(cashPayInA), "+")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Pick-up", "" + cashPickUp, PRICEF.format(cashPickUpA), "-")));
            for (int i = 0; i < payOuts.size(); i++) {
                Object[] x = payOuts.get(i);
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("" + x[1], "" + x[2], PRICEF.format(x[3]), "-")));
            }
            addBlank();
            addLine();
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash In Drawer :", "", PRICEF.format(netAmount), "")));
            // Declared totals per pay id, summed over every declaration item recorded in the
            // window by joining each item to its declaration header.
            String mediaDeclareSQL = "select payid,name, sum(total) as ttlamt "
                    + " from mediadeclare,mediadeclareitem "
                    + " where  recordtime " + getTimeWhere()
                    + " AND  mediadeclare.id = mediadeclareitem.mdid  group by payid "
                    + " order by payid ASC";
            GenericRawResults<Object[]> results2 = orderitemDao.queryRaw(mediaDeclareSQL,
                    new DataType[]{DataType.LONG, DataType.STRING, DataType.DOUBLE});

            HashMap<Long, MediaDeclareItem> mediaMap = new HashMap<>(50);

            for (Object[] x : results2) {
                MediaDeclareItem md = new MediaDeclareItem();
                md.payID = ((Long) x[0]);
                md.name = (String) x[1];
                md.total = ((Double) x[2]).doubleValue();
                mediaMap.put(new Long(md.payID), md);
            }
            addBlank();
            datas.add(new MultipleItem(1, 1, new TitleLabel("Media Declare", 3, 20)));
            addBlank();
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("", "Actual", "Declared", "Diff")));
            // Only pay ids that have a declaration are listed, in ascending id order. A declared
            // id with no tendered payments gets an actual total of zero.
            List<Long> payList = new ArrayList<>(mediaMap.keySet());
            Collections.sort(payList);
            int i = 0;
            double totalDiff = 0;
            while (i < payList.size()) {
                Long l = payList.get(i);
                CashDeclare cash = actualCashMap.get(l);
                if (cash == null) {
                    cash = new CashDeclare();
                    cash.payID = (l);
                    cash.total = 0d;
                }
                // cash is compared against the computed drawer balance
                if (cash.payID == 1) {
                    cash.total = netAmount;
                }
                MediaDeclareItem md = mediaMap.get(l);
                if (md == null) {
                    md = new MediaDeclareItem();
                    md.total = 0d;
                }
                // A positive diff means more was declared than expected. Example: cash declared at
                // 365 against a drawer balance of 370 gives -5, which is added to the running
                // total.
                double diff = md.total - cash.total;
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(
                        md.name, PRICEF.format(cash.total), PRICEF.format(md.total), PRICEF.format(diff))));
                i++;
                totalDiff += diff;
            }
            addLine();
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", "", "", PRICEF.format(totalDiff))));
        } catch (Exception e) {
        }
        // The catch above drops any error silently, so a failed query keeps the rows built so far,
        // and these blank rows are still appended.
        addBlank();
        addBlank();
        addBlank();
        return datas;
    }

    @Override
    public String getName() {
        return ("Cash Declaration");
    }
}

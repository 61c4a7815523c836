/*
 * Builds the rows of a cashout report as a list of display items, either from fixed sample figures
 * or from sales data read through ORMLite raw SQL. The filtered variant sums order items by major
 * group and then by department within the window from getTimeWhere, and counts orders and guests
 * from the order headers. It derives averages and section totals from those results. Sections are
 * appended in a fixed order to the inherited datas list as headings, name/quantity/total rows and
 * dash separator rows. The inherited lists buffer and the static NameQtyTotal.ttlAmt carry state
 * between the steps, so the queries run in a set order.
 */
package me.torvilix.epos.report;

import android.view.Gravity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

/**
 * In both methods, item type 1 always carries a TitleLabel and type 2 always a NameQtyTotalLabel;
 * keep that pairing when adding rows.
 */
public class R4Report extends BaseReport {

    /**
     * Fills the report with literal strings only and makes no query, so nothing depends on data or
     * filters. Sections come in the same order as in the filtered version. The figures are typed
     * in and are not computed from one another.
     */
    public List<MultipleItem> genReport() {
        datas.add(new MultipleItem(1, 1, new TitleLabel("17/02/22 11:00",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Cashout Report",Gravity.CENTER)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("FROM 22/01/17 00:00 TO 25/01/17 12:34",Gravity.CENTER)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Demo Bistro",Gravity.CENTER)));

        // The rule row is built by StringUtil.leftAdjust with width 42 here, while the filtered
        // version uses 66.
        datas.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 42, "-"),Gravity.LEFT)));

        datas.add(new MultipleItem(1, 1, new TitleLabel("Sales",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Wet","","533.95")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Dry","","48.50")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Sales Tax","1","0.00")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax","","0.00")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Net Sales","","582.15")));


        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Restaurant","","48.50")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck","1","48.50")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk","6","8.08")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time","","0.18")));

        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Bar","","582.15")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck","3","177.00")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk","3","177.00")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time","","2.18")));

        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","","533.85")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck","3","177.88")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk","3","177.88")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time","","2.80")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

        datas.add(new MultipleItem(1, 1, new TitleLabel("Balance",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Closing","","582.15 + ")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Opening","","0.00 -")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Readings Change","","582.15 =")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax","","0.00")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

        datas.add(new MultipleItem(1, 1, new TitleLabel("Media",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash","4","582.15","100.00 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

        datas.add(new MultipleItem(1, 1, new TitleLabel("Cash Balance",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales","","582.15 + ")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total Due","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Due","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Major Groups",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Drink","13","533.85","91.67 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Food","7","48.50","8.33 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Departments",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("STARTERS","7","48.5","8.33 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("WHITE WINE","1","32.50","5.58 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("RED WINE","10","425.85","73.67 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("CHAMPAGNE","2","78.50","13.33 %")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","","582.15")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Functions",Gravity.LEFT, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Start System","4","","")));
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Camcel","6","373.25","")));

        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
        return datas;
    }

    /**
     * Calls the superclass with the filters before any query runs. Any exception from a query or a
     * cast is caught and discarded, so the caller gets whatever rows were added before the
     * failure.
     */
    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> hashFilter) {
        super.genReport(hashFilter);
        try {
            Dao<Order, Long> orderDao = (Dao<Order, Long>) DAO.getInstance().getDao(Order.class);

            // Joins each order item to its major group on groupindex and sums quantity and
            // quantity times price per group, ordered by group id ascending. The text from
            // getTimeWhere is appended directly after the column name recordtime, so it has to
            // complete that condition.
            String queryStr = "select majorgroup_id,majorgroup.groupName,sum(qty) as ttlqty,sum(qty*price) as ttlamt  from orderitem,majorgroup  where recordtime "
                    +getTimeWhere()+"  AND orderitem.majorgroup_id = majorgroup.groupindex  group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC";

            // The DataType array fixes the Java type of each column as Long, String, Double and
            // Double, and the casts below rely on it. Changing the select list means changing this
            // array in step.
            GenericRawResults<Object[]> rawResults =
                    orderDao.queryRaw(queryStr,
                            new DataType[] { DataType.LONG, DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});

            Iterator<Object[]> iterator = rawResults.iterator();
            double ttlAmt = 0;
            int ttlQty = 0;
            while(iterator.hasNext()) {
                Object[] objects = iterator.next();
                // Appending "" turns a null group name into the text "null". Quantity stays a
                // double here and is truncated to int only when printed.
                NameQtyTotal nqt = new NameQtyTotal((objects[1]+""),(double)objects[2],(double)objects[3]);
                lists.add(nqt);
                // The compound assignment converts each sum back to int and drops any fraction:
                // adding 2.5 to 3 leaves 5.
                ttlQty +=(double)objects[2];
                // ttlAmt is the sum of the per-group amounts, so Gross Sales equals the rows above
                // it; groups of 533.85 and 48.50 give 582.35.
                ttlAmt +=(double)objects[3];
            }

            // Closing the results releases the cursor before orderDao runs the next raw query.
            rawResults.close();
            datas.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 66, "-"),Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("Sales",Gravity.LEFT, 20)));
            for(NameQtyTotal each:lists) {
                // The cast truncates the quantity, so 13.0 prints as "13" and 2.5 as "2"; the
                // amount goes through PRICEF.
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(each.name,""+(int)each.qty,PRICEF.format(each.total))));
            }
            // Sales Tax and Gross Tax are fixed at zero, so Net Sales always prints the same
            // figure as Gross Sales.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Sales Tax","0","0.00")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales","",PRICEF.format(ttlAmt))));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax","","0.00")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Net Sales","",PRICEF.format(ttlAmt))));

            // Counts the order headers whose lasttime falls in the same window and sums their
            // order totals and guests. The result is one aggregate row.
            String queryStrOrder = "select count(id) cnt, sum(ordertotal) as ttl, sum(guests) as gcnt  from ordermain  where lasttime "
            +getTimeWhere();
            GenericRawResults<Object[]> rawOResults =
                    orderDao.queryRaw(queryStrOrder,
                            new DataType[] { DataType.INTEGER, DataType.DOUBLE, DataType.INTEGER});
            Iterator<Object[]> oiterator = rawOResults.iterator();
            int idCnt = 0;
            int guestCnt = 0;
            double ttlOrderAmt=0;
            // With a single aggregate row, the loop runs once. The variables keep their zero start
            // values only if no row comes back; a NULL sum, when no orders match, is read as zero.
            while(oiterator.hasNext()) {
                Object[] objects = oiterator.next();
                idCnt = (int)objects[0];
                ttlOrderAmt= objects[1] == null ? 0 : (double)objects[1];
                guestCnt = objects[2] == null ? 0 : (int) objects[2];
            }

            rawOResults.close();

            String ATC= PRICEF.format(Math.random());
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Restaurant","",PRICEF.format(ttlAmt))));
            // The averages divide the order-header total, not the item total ttlAmt, so they can
            // differ from the Restaurant figure. The zero check matters because a double divided
            // by int zero would print Infinity or NaN. For example, 3 tickets summing 531.00 give
            // 177.00.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck",""+idCnt,PRICEF.format(idCnt == 0 ? 0 : ttlOrderAmt/idCnt))));
            // The per-guest average uses the same header total: 531.00 over 6 guests gives 88.50,
            // and no guests gives 0.00.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk",""+guestCnt,PRICEF.format(guestCnt == 0 ? 0 : ttlOrderAmt/guestCnt))));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time","",ATC)));

            // The Total block repeats the Restaurant block value for value, because only one set
            // of figures is computed.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","",PRICEF.format(ttlAmt))));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Tcks/Avg Tck",""+idCnt,PRICEF.format(idCnt == 0 ? 0 : ttlOrderAmt/idCnt))));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Gsts/Avg Chk",""+guestCnt,PRICEF.format(guestCnt == 0 ? 0 : ttlOrderAmt/guestCnt))));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("  Avg Trn Time","",ATC)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("Balance",Gravity.LEFT, 20)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            // The suffixes lay the lines out as a sum. Closing plus Opening, which is fixed at
            // 0.00, gives Readings Change, which is ttlAmt again, so with a zero opening the three
            // lines agree.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Closing","",PRICEF.format(ttlAmt)+" +")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Opening","","0.00 -")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Readings Change","",PRICEF.format(ttlAmt)+" =")));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Tax","","0.00")));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("Media",Gravity.LEFT, 20)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            // The Media cash amount and its total both repeat the sales total, and its count the
            // ticket count.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash",""+idCnt,""+PRICEF.format(ttlAmt),"100.00 %")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","",""+PRICEF.format(ttlAmt))));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("Cash Balance",Gravity.LEFT, 20)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            // Gross Sales, Total Due and Cash Due in this section all print the same item total
            // ttlAmt.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Gross Sales","",PRICEF.format(ttlAmt)+" + ")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total Due","",""+PRICEF.format(ttlAmt))));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cash Due","",""+PRICEF.format(ttlAmt))));
            // This static field of NameQtyTotal is shared by every instance. It is set to the
            // major-group total before getPercent is called on the rows below, and it keeps this
            // value after the method returns.
            NameQtyTotal.ttlAmt = ttlAmt;

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("Major Groups",Gravity.LEFT, 20)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            for(NameQtyTotal each:lists) {
                // The percentage is formatted through PRICEF, the same formatter used for the
                // amounts.
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(each.name,""+(int)each.qty,PRICEF.format(each.total),PRICEF.format(each.getPercent()))));
            }
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","",""+PRICEF.format(ttlAmt))));
            // Clearing the buffer keeps the major-group entries out of the department rows that
            // are added to lists next.
            lists.clear();


            // Joins items to departments on department id and orders by amount descending, so the
            // largest department prints first. The major groups above are ordered by id instead.
            queryStr = "select department_id,department.departmentDesc,sum(qty) as ttlqty,sum(qty*price) as ttlamt  from orderitem,department  where recordtime "
                    +getTimeWhere()+"  AND orderitem.department_id = department.id  group by orderitem.department_id Order By ttlamt DESC";

            rawResults =
                    orderDao.queryRaw(queryStr,
                            new DataType[] { DataType.LONG, DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});

            iterator = rawResults.iterator();
            // Both running totals are reset, so the department Total reflects only this second
            // query.
            ttlAmt = 0;
            ttlQty = 0;
            while(iterator.hasNext()) {
                Object[] objects = iterator.next();
                NameQtyTotal nqt = new NameQtyTotal((objects[1]+""),(double)objects[2],(double)objects[3]);
                lists.add(nqt);
                ttlQty +=(double)objects[2];
                ttlAmt +=(double)objects[3];
            }

            rawResults.close();

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("Departments",Gravity.LEFT, 20)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            for(NameQtyTotal each:lists) {
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(each.name,""+(int)each.qty,PRICEF.format(each.total),PRICEF.format(each.getPercent()))));
            }
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("","","---------")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total","",""+PRICEF.format(ttlAmt))));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("Functions",Gravity.LEFT, 20)));

            datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT)));
            // The Functions rows are constants: Start System with empty fields, and Cancel with
            // count 0 and amount 0.00.
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Start System","","","")));
            datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Cancel",""+0,"0.00","")));

            // The sample version ends with three empty TitleLabel rows in place of these two
            // calls.
            addBlank();addBlank();



        } catch (Exception ex){

        }
        // datas is returned both after a full run and after an exception that the empty catch
        // block discards.
        return datas;
    }

    /**
     * Returns the same title text that the sample version prints as its centred heading.
     */
    @Override
    public String getName() {
        return "Cashout Report";
    }
}

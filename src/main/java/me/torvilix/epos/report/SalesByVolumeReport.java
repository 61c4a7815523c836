/*
 * Sums quantity and amount per item over the base report's time filter, ordered by quantity,
 * highest first. It adds one row per item, then a line and a total row.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class SalesByVolumeReport extends BaseReport {
    @Override
    public String getName() {
        return "Sales By Volume Report";
    }

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
        super.genReport(filters);
        super.addItemQtyTotal();
        long ttlQty=0;
        double ttlAmt=0;
        try {
            // Quantity is read as INTEGER, so column 2 arrives as an Integer. The amount adds
            // deptDiscAmt back onto linetotal, and the fourth label column is left empty.
            GenericRawResults<Object[]> rawResults = DAO.getInstance().getDao(Orderitem.class).queryRaw("select ItemID,name,sum(qty) as ttlqty,sum(linetotal+deptDiscAmt) as linetotal"+
                    " from orderitem "+
                    " where recordtime "+getTimeWhere()+ "group by ItemID Order By ttlqty DESC" , new DataType[]{DataType.LONG, DataType.STRING, DataType.INTEGER, DataType.DOUBLE});
            for(Object[] cols : rawResults){
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(""+cols[1], ""+cols[2], PRICEF.format(cols[3]), "")));
                // Each row is added before its sums. If an exception stops the loop, the total row
                // still matches the rows already added.
                ttlQty+=(int)cols[2];
                ttlAmt+=(double)cols[3];
            }
            rawResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addLine();
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", ""+ttlQty, PRICEF.format(ttlAmt))));
        addBlank();
        addBlank();
        return datas;
    }
}

/*
 * Sums quantity and amount per department over the base report's time filter, ordered by amount,
 * highest first. It sets the shared total amount on NameQtyTotal before any percentage is read,
 * then adds one pie slice per department as a single chart item. Labelled rows with each
 * department's share follow, then a total row.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;

import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class SalesByDepartmentReport extends BaseReport {
    @Override
    public String getName() {
        return "Sales By Department";
    }

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
        super.genReport(filters);
        super.addItemQtyTotal();
        double percentTtl=0;
        double amtTtl=0;
        try {
            // The amount adds deptDiscAmt back onto linetotal. Grouping is by department id, with
            // the name taken from each group.
            String query = "select "+
                    "department_id,"+
                    "department_name,"+
                    "sum(qty) as ttlqty,"+
                    "sum(linetotal+deptDiscAmt) as ttlamt "+
                    " from orderitem "+
                    " where recordtime "+getTimeWhere()+
                    " group by orderitem.department_id Order By ttlamt DESC";

            Dao<Orderitem, Integer> orderitemDao = DAO.getInstance().getDao(Orderitem.class);
            GenericRawResults<Object[]> rawResults = orderitemDao.queryRaw(query, new DataType[]{DataType.LONG, DataType.STRING, DataType.DOUBLE, DataType.DOUBLE});
            for(Object[] cols : rawResults){
                NameQtyTotal nqt = new NameQtyTotal(""+cols[1], (double)cols[2], (double)cols[3]);
                lists.add(nqt);
                // Despite its name, percentTtl accumulates quantity (column 2). It is printed as
                // the total row's quantity.
                percentTtl += (double)cols[2] ;
                amtTtl += (double)cols[3] ;
            }
            rawResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The static ttlAmt must be set before the slice loop below calls getPercent. It is shared
        // by every NameQtyTotal.
        NameQtyTotal.ttlAmt = amtTtl;
        List<SliceValue> values = new ArrayList<>(4);
        for (NameQtyTotal nqt: lists) {
            SliceValue sv = new SliceValue((float) nqt.getPercent(), ChartUtils.pickColor());
            sv.setLabel(nqt.name);
            values.add(sv);
        }
        // chart item
        datas.add(new MultipleItem(5, 1, values));
        for (NameQtyTotal nqt: lists) {
        	datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(nqt.name, nqt.qty+"", PRICEF.format(nqt.total), PRICEF.format(nqt.getPercent())+"%")));
        }
        addLine();
        // The total row uses the three-column constructor, so it shows no percentage.
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", percentTtl+"", PRICEF.format(amtTtl))));
        addBlank();
        addBlank();
        return datas;
    }
}

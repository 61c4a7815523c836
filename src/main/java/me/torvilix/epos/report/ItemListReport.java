/*
 * Lists every PLU joined to its department, grouped under a department title line. Rows arrive
 * ordered by department id, then item id, and a new heading is written each time the department
 * description changes. Each item becomes one fixed-width text line of id, name, barcode and price.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ItemListReport extends BaseReport{

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filter) {
		super.genReport(filter);
		
		super.addItemQtyTotal();

		try{
			Dao<PLU, Integer> pluDao = DAO.getInstance().getDao(PLU.class);
			GenericRawResults<Object[]> rawResults = pluDao.queryRaw("select plu.id as ItemID,itemDesc as itemName,barcode,department.id as depid,departmentDesc,plu.price1 "
																		+ " from plu,department "
																		+ " WHERE plu.department = department.id "
																		+ " Order By department ASC, plu.id ASC", 
					new DataType[]{ DataType.LONG,DataType.STRING, DataType.STRING, DataType.LONG,DataType.STRING, DataType.BIG_DECIMAL});
			// Holds the last department description seen, so a heading and blank line are added
			// only when it changes, compared ignoring case.
			String currDep = "";
			for (Object[] resultArray : rawResults) {
				String key = resultArray[4].toString();
				if(!currDep.equalsIgnoreCase(key)){
					this.addBlank();
					MultipleItem depItem = new MultipleItem(1, 1, new TitleLabel(resultArray[4].toString(), 3,20));
					datas.add(depItem);
					currDep = key;
				}
				// Name is padded to 20 columns and barcode to 13, with the formatted price1
				// right-aligned in 7, keeping columns lined up.
				MultipleItem item = new MultipleItem(1, 1, new TitleLabel(resultArray[0].toString() + " " + StringUtil.leftAdjust(resultArray[1].toString(), 20)  + " " +StringUtil.leftAdjust(resultArray[2].toString(), 13)+ " " +StringUtil.rightAdjust(""+ PRICEF.format(resultArray[5]), 7), 3,10));
				datas.add(item);
			}
			rawResults.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		addLine();
		addBlank();
		addBlank();
		return datas;
	}

	@Override
	public String getName() {
		return "Item List Report";
	}

}

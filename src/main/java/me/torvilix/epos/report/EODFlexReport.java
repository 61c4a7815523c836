/*
 * Builds an end-of-day cashout report as a list of MultipleItem rows, then renders those rows as
 * fixed-width receipt-printer strings. genReport(criteria) first lets the parent fill the shared
 * datas list through genReport80, then appends rows from raw SQL queries on orders, payments and
 * void logs. The appended sections are a Z-number title, major-group sales, media (tender) sales
 * and manager voids. Every query is bounded by the clause from getTimeWhere. drawReport80 reads
 * the same datas list, so it should run after genReport(criteria); genReport() with no arguments
 * just returns what is already there.
 */
package me.torvilix.epos.report;

import android.view.Gravity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class EODFlexReport  extends EODReport {

    /**
     * Uses the inherited shiftTitle when it is non-empty; otherwise the report gets a fixed title.
     */
    public String getName(){
        if(shiftTitle.length()>0){
            return shiftTitle;
        }
        return "Cashout Report";
    }

    public List<MultipleItem> genReport(){
        return datas;
    }

    /**
     * Rows are appended to datas and never cleared here. Any exception is caught and logged, so a
     * failing query returns the rows built up to that point.
     */
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> criteria){
        super.genReport80(criteria);
        try {
                Object[] os;
                DataType[] cols;
                // The Z number comes from SPIDUtils under the tag "Z". Font size 20 is above the
                // threshold of 15 in drawReport80, so this title prints enlarged and centered.
                datas.add(new MultipleItem(1, 1, new TitleLabel("Z-No.:"+ SPIDUtils.getInstance().getIDForTag("Z"), Gravity.CENTER, 20)));

                //---------------------------major group---------------------------
                Dao subTtl = DAO.getInstance().getDao(Order.class);
                // Column types match the select columns by position (id, name, summed qty, summed
                // amount). The casts on os[0] to os[3] below depend on them, so the select order
                // and these types must change together.
                cols = new DataType[]{
                        DataType.LONG,																		// 0
                        DataType.STRING, 																	// 1
                        DataType.INTEGER, 																	// 2
                        DataType.DOUBLE, 																	// 3
                };
                // Net amount per major group is linetotal minus discamount, summed over items of
                // closed orders and listed by group id.
                GenericRawResults<Object[]> rawMajorTax =
                        subTtl.queryRaw("select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal-discamount) as ttlamt "+
                                " from orderitem,ordermain "+
                                " where recordtime " + getTimeWhere() +
                                " AND orderitem.orderid = ordermain.id"+
                                " AND isclosed = 1 "+
                                " group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC", cols);
                // These accumulate across all group rows for the Total line. For example, groups
                // with qty 3 / 12.50 and qty 2 / 7.50 give a Total of 5 and 20.00.
                long totalcount=0;
                double netSales= 0;

                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Major Group", "", "")));
                for (Iterator<Object[]> it = rawMajorTax.iterator(); it.hasNext(); ) {
                    os = it.next();
                    netSales = netSales+((Double)os[3]).doubleValue();
                    int qty = (Integer)os[2];
                    datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(os[1].toString(), os[2].toString() , PRICEF.format((Double)os[3]) )));
                    totalcount += qty;
                }
               // Closing releases the underlying database cursor before the next query reuses the
               // DAO.
               rawMajorTax.close();

               addLine();
               datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total", totalcount+"", PRICEF.format(netSales))));
               addBlank();
               addBlank();
               lists.clear();

                //---------------------------negative non-tender payments---------------------------
                GenericRawResults<Object[]> rawDiscs =
                        subTtl.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal"+
                                " from orderpay,ordermain "+
                                " where ordermain.id = orderpay.orderid"+
                                " AND closetime " + getTimeWhere() +
                                " AND isTender =0 AND  isclosed = 1  "  +
                                " and orderpay.total < 0 "+
                                " group by payid,upper(name)" , cols);

                    for (Iterator<Object[]> it = rawDiscs.iterator(); it.hasNext(); ) {
                        os = it.next();
                        String name = ((String)os[1]).toUpperCase();
                        long qty = ((Long)os[0]).longValue();
                        int total = ((Integer)os[2]).intValue();
                        double ammount = ((Double)os[3]).doubleValue();
                    }
                rawDiscs.close();

                //---------------------------discounts---------------------------
                GenericRawResults<Object[]> rawItemDiscs =
                        subTtl.queryRaw("select discid, discname,count(orderitem.id) as ttlqty,sum(discAmount) as linetotal"+
                                " from orderitem,ordermain "+
                                " where recordtime " + getTimeWhere() +
                                " AND discid > 0  AND discid != 999  AND orderitem.orderid = ordermain.id"+
                                " AND isclosed = 1  group by discid", cols);

                for (Iterator<Object[]> it = rawItemDiscs.iterator(); it.hasNext(); ) {
                    os = it.next();
                    String name = ((String)os[1]);
                    long qty = ((Long)os[0]).longValue();
                    int total = ((Integer)os[2]).intValue();
                    double ammount = ((Double)os[3]).doubleValue();
                }
                rawItemDiscs.close();

                //---------------------------positive non-tender payments---------------------------
                GenericRawResults<Object[]> rawNonTender =
                        subTtl.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal"+
                                " from orderpay,ordermain "+
                                " where ordertime " + getTimeWhere() +
                                " AND isTender =0 "+
                                " AND orderpay.orderid = ordermain.id"+
                                " AND isclosed = 1 "+
                                " AND orderpay.total > 0"+
                                " group by payid,upper(name) order by payid ASC ", cols);

                for (Iterator<Object[]> it = rawNonTender.iterator(); it.hasNext(); ) {
                    os = it.next();
                    String name = ((String)os[1]).toUpperCase();
                    long qty = ((Long)os[0]).longValue();
                    int total = ((Integer)os[2]).intValue();
                    double ammount = ((Double)os[3]).doubleValue();
                }
                rawNonTender.close();

                // Blank rows separate the media section from the major-group section.
                addBlank();
                addBlank();
                addBlank();

                //---------------------------media sales---------------------------
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Media Sales" , "", "" )) );

                // Only tender payments (isTender = 1) of closed orders are counted, with one
                // result row per payid and case-insensitive name.
                GenericRawResults<Object[]> rawMediaCard =
                        subTtl.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal"+
                                " from orderpay,ordermain "+
                                " where ordertime " + getTimeWhere() +
                                " AND isTender =1"+
                                " AND orderpay.orderid = ordermain.id"+
                                " AND isclosed = 1 "+
                                " group by payid,upper(name) ", cols);

                // Collects one CashDeclare per tender, keyed by payID.
                HashMap<Long, CashDeclare> cds = new HashMap<>();
                long totalTran = 0;
                double totalMediaAmount = 0;

                for (Iterator<Object[]> it = rawMediaCard.iterator(); it.hasNext(); ) {
                    os = it.next();
                    String tname = ((String)os[1]).toUpperCase();
                    // A tender named "change", in any letter case, is shown under a fixed
                    // replacement label instead.
                    if(tname.equalsIgnoreCase("change"))tname = "\u627e\u8d16";
                    long payId = ((Long)os[0]).longValue();
                    int count = ((Integer)os[2]).intValue();
                    datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(""+tname, ""+count , PRICEF.format(os[3]) ,"")) );

                    if(payId == 1){
                        int cashCount = ((Integer)os[2]).intValue();
                        double cashAmount = ((Double)os[3]).doubleValue();
                    }
                    // Transaction count and amount are summed across every tender row. For
                    // example, 4 cash payments of 80.00 plus 2 card payments of 50.00 give a Total
                    // of 6 and 130.00.
                    totalTran += count;
                    totalMediaAmount += ((Double)os[3]).doubleValue();

                    CashDeclare cd = new CashDeclare();
                    cd.payID = (Long)os[0];
                    cd.name = (String)os[1];
                    cd.total = (Double)os[3];
                    // If two name groups share a payID, the later row replaces the earlier entry
                    // in the map.
                    cds.put(new Long(cd.payID), cd);
                }
                rawMediaCard.close();

                //media card total
                addLine();
                datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total:", ""+totalTran, PRICEF.format(totalMediaAmount),"")) );
                addBlank();
                addBlank();
                addBlank();

               // --------------------------------------manager Void---------------------------
                double cashier_qty_total = 0;
                double cashier_amount_total = 0;
                String prevStr = "*";

                // New column types for the void query: approver name, item name, summed qty,
                // summed linetotal, void type, approver name again and reason. The summed qty is
                // read as DOUBLE, so it is later cast rather than read as an Integer.
                cols = new DataType[]{
                        DataType.STRING,																		// 0
                        DataType.STRING,																		// 1
                        DataType.DOUBLE,																		// 2
                        DataType.DOUBLE,																		// 3
                        DataType.INTEGER,																		// 4
                        DataType.STRING,																		// 5
                        DataType.STRING,																		// 6
                };
                // Only voids with voidtype 0 are included. Ordering by approver keeps each
                // approver's rows adjacent, which the header-per-approver logic below relies on.
                GenericRawResults<Object[]> rawVoid =
                        subTtl.queryRaw("select approvedbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason" +
                                " from ordervoidlog " +
                                " where voidtime " + getTimeWhere() + " AND voidtype = 0" +
                                " group by approvedByID,voidreasonid order by approvedByID,voidreasonid",cols);

                // The "Manager Voids" header and the closing Total are emitted only if at least
                // one void row exists.
                boolean firstLine1 = true;

                for (Iterator<Object[]> it = rawVoid.iterator(); it.hasNext(); ) {
                    os = it.next();
                    if(firstLine1){
                        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Manager Voids", "", "", "")));
                        firstLine1 = false;
                    }

                    // Totals add the raw positive sums; the sign is flipped only when printing.
                    cashier_amount_total += ((Double)os[3]).doubleValue();
                    cashier_qty_total += ((Double)os[2]).doubleValue();

                    double ttl = ((Double)os[3]).doubleValue();
                    double qty1 = (double) os[2];
                    String name = (String)os[0];
                    String reason = (String)os[6];
                    // start a new block whenever the approving manager changes
                    if(!prevStr.equalsIgnoreCase(name)){
                        addBlank();
                        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(name,"", "" , "")));
                        prevStr = name;
                    }
                    // Quantity and amount print negated. The quantity is truncated to int first,
                    // so a summed qty of 2.0 with total 9.00 prints as -2 and -9.00.
                    datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Void", ((int)qty1)*-1+"",  PRICEF.format(ttl*-1), "")));
                }

                // Example: two void rows of qty 2 / 9.00 and qty 1 / 3.50 print a Total of -3 and
                // -12.50.
                if(!firstLine1){
                    addLine();
                    datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Total:", ((int)cashier_qty_total)*-1 +"", PRICEF.format(cashier_amount_total*-1), "")));
                }
                addBlank();
                addBlank();
                getTimeWhere();
                addBlank();
                addBlank();
                addBlank();

            }catch (Exception e){
            // Only the exception text is logged under the tag; the partially filled datas is still
            // returned.
            LogUtils.e("TZZREPORT", e.toString());
        }
        return datas;
    }

    /**
     * Item type 1 is a TitleLabel and type 2 is a name/qty/total row. Type 5 produces no output.
     * Any other type prints an empty line to standard output and adds nothing to the result.
     */
    public List<String> drawReport80(){
		List<String> ret = new ArrayList<String>();
	    MultipleItem item;
	    for(int x=0; x<datas.size(); x++){
		item = datas.get(x);
		int type = item.getItemType();
		String prefix = "";
		switch(type){
		    case 1:
			TitleLabel sl = (TitleLabel)item.getContent();
			// Each prefix is the ESC/POS GS ! size command. Value 17 doubles width and height, 1
			// doubles height only and 0 is normal size. Large titles over 22 characters get only
			// double height so they fit the line.
			if(sl.fontsize>15){
				if(sl.name.length()>22){
				    prefix = prefix + ((char) 29)+((char) 33)+((char) 1);
				}else{
				    prefix = prefix + ((char) 29)+((char) 33)+((char) 17);
				}
			}else{
			    prefix = prefix + ((char) 29)+((char) 33)+((char) 0);
			}
			// ESC a sets justification: 1 centers the line and 0 left-aligns it.
			if(sl.gravity == Gravity.CENTER){
				prefix += ((char) 27)+"a"+((char) 1);
			    ret.add(prefix+sl.name);
			}else{
				prefix += ((char) 27)+"a"+((char) 0);
				// Long left-aligned titles are run through leftAdjust at width 44. The result is
				// written back into sl.name, so the stored item stays changed for later draws.
				if(sl.name.length()>50)sl.name=StringUtil.leftAdjust(sl.name, 44);
			    ret.add(prefix+sl.name);
			}
			break;
		    case 2:
	        	if(item.getContent() instanceof NameQtyTotalLabel){
	        		NameQtyTotalLabel nqtl = (NameQtyTotalLabel)item.getContent();
					// Row layout is name 18 left-aligned, then qty 6, total 10 and percent 8
					// right-aligned, for 42 characters after the size prefix.
					ret.add(""+((char) 29)+((char) 33)+((char) 0)+StringUtil.leftAdjust(nqtl.name, 18)+StringUtil.rightAdjust(nqtl.qty, 6)+
							StringUtil.rightAdjust(nqtl.total, 10)+StringUtil.rightAdjust(nqtl.percent, 8));
	        	}else if(item.getContent() instanceof NameTotalLabel){
	        		NameTotalLabel ntl = (NameTotalLabel)item.getContent();
	        		// Two-column rows use name 18 left-aligned and total 20 right-aligned, with
	        		// the same normal-size prefix.
	        		ret.add(""+((char) 29)+((char) 33)+((char) 0)+StringUtil.leftAdjust(ntl.name, 18)+StringUtil.rightAdjust(ntl.total, 20));
	        	}
			break;
		    case 5:
			break;
		    default:
			System.out.println();
		}
	    }


	    return ret;
	}

    /**
     * Returns a constant BETWEEN clause that each query appends after its own time column; it does
     * not read the criteria passed to genReport.
     */
    public String getTimeWhere(){
        return " BETWEEN '1900-01-01 00:00:00' AND '2050-01-01 00:00:00'";
    }
}

package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.CashDeclare;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class EODHKReport extends EODReport{
	public String shiftTitle="";
	
	@Override
	public List<MultipleItem> genReport() {
		return this.datas;
	}

	@Override
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> filter) {
		
		super.genReport80(filter);
		
		try{
			datas.add(new MultipleItem(1, 1, new TitleLabel("Z-No.:" + SPIDUtils.getInstance().getIDForTag("Z"), 17,20)));
			
			
			Dao<Order, Integer> itemDAO = DAO.getInstance().getDao(Order.class);
			GenericRawResults<Object[]> rawResults = itemDAO.queryRaw("select majorgroup_id,majorgroup_name,sum(qty) as ttlqty,sum(linetotal-discamount) as ttlamt " + 
					" from orderitem,ordermain " + 
					" where recordtime " + getTimeWhere() + 
					" AND orderitem.orderid = ordermain.id" +
					" AND isclosed = 1" +
					" group by orderitem.majorgroup_id Order By orderitem.majorgroup_id ASC", 
					new DataType[]{DataType.LONG,DataType.STRING,DataType.INTEGER,DataType.DOUBLE});
			double totalPrice=0;
			long totalQTY=0;
			for (Object[] resultArray : rawResults) {
				totalPrice+=(Double)resultArray[3];
				totalQTY+=(Integer)resultArray[2];
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(resultArray[1].toString(), resultArray[2].toString(), PRICEF.format(((Double)resultArray[3]).doubleValue()))));
			}
			rawResults.close();
			addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("小计", "" + totalQTY, PRICEF.format(totalPrice))));
			addBlank();
			addBlank();
			lists.clear();

			// discounts: negative non-tender payments plus item discounts
			double totalAmount = 0;
			long totalQty = 0;
			GenericRawResults<Object[]> rawResultsNeg = itemDAO.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(orderpay.total) as linetotal"+
					" from orderpay,ordermain " +
					" where ordermain.id = orderpay.orderid AND closetime " + getTimeWhere() +
							" AND isTender =0 " +
							" AND isclosed = 1 " +
							" and orderpay.total < 0 " +
							" group by payid,upper(name)"
					,
					new DataType[]{ DataType.LONG ,DataType.STRING,DataType.INTEGER, DataType.DOUBLE});
			for (Object[] resultArray : rawResultsNeg) {
				String payName = ((String)resultArray[1]).toUpperCase();
				long did = (Long)resultArray[0];
				totalQty += (Integer)resultArray[2];
				totalAmount += ((Double)resultArray[3]);
			}
			rawResultsNeg.close();

			GenericRawResults<Object[]> rawResultss = itemDAO.queryRaw("select discid, discname,count(orderitem.id) as ttlqty,sum(discAmount) as linetotal"+
					" from orderitem,ordermain " +
					" where recordtime " + getTimeWhere() +
							" AND discid > 0 " +
							" AND discid != 999 " +
							" AND orderitem.orderid = ordermain.id " +
							" AND isclosed = 1" +
							" group by discid" 
					,
					new DataType[]{ DataType.LONG ,DataType.STRING,DataType.INTEGER, DataType.DOUBLE});
			for (Object[] resultArray : rawResultss) {
				String discName = (String)resultArray[1];
				long did = (Long)resultArray[0];
				totalQty += (Integer)resultArray[2];
				totalAmount += ((Double)resultArray[3]);
			}
			rawResultss.close();
			
			double subTotal = totalPrice + totalAmount;
			
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("折扣", "" + ((int)totalQty), PRICEF.format(totalAmount),"")));
			
			double srvcChrg = 0;
			long srvcQty = 0;
			GenericRawResults<Object[]> rawResultsServ = itemDAO.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal"+
					" from orderpay,ordermain " +
					" where ordertime " + getTimeWhere() +
							" AND isTender =0 " +
							" AND orderpay.orderid = ordermain.id" +
							" AND isclosed = 1" +
							" AND orderpay.total > 0" +
							" group by payid,upper(name) order by payid ASC " 
							
					,
					new DataType[]{ DataType.LONG ,DataType.STRING,DataType.INTEGER, DataType.DOUBLE});
			for (Object[] resultArray : rawResultsServ) {
				String payName = ((String)resultArray[1]).toUpperCase();
				long did = (Long)resultArray[0];
				srvcQty += (Integer)resultArray[2];
				
				srvcChrg += ((Double)resultArray[3]);
			}
			rawResultsServ.close();
			
			double netTotal = subTotal + srvcChrg;
			
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("服務費", "" + ((int)srvcQty), PRICEF.format(srvcChrg),"")));
			
			
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("賬單小數", "0", PRICEF.format(0),"")));
			
			addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("營業金額凈值","",PRICEF.format(netTotal),"")));
			
			addBlank();
			
			GenericRawResults<Object[]> rawResults2 = itemDAO.queryRaw("select payid, name,count(orderpay.id) as ttlqty,sum(total) as linetotal "+
					"from orderpay,ordermain " +
					"where ordertime " + getTimeWhere() +
							" AND isTender =1 " +
							" AND orderpay.orderid = ordermain.id" +
							" AND isclosed = 1" +
							" group by payid,upper(name) " 
							
					,
					new DataType[]{ DataType.LONG ,DataType.STRING,DataType.INTEGER, DataType.DOUBLE});
			
			HashMap<Long, CashDeclare> cl = new HashMap<Long, CashDeclare>();
			double cashTotal = 0;
			int cashTotal2 = 0;
			double ttllll = 0;
			long tenderQty = 0;
			for (Object[] resultArray : rawResults2) {
				String pname = ((String)resultArray[1]).toUpperCase();
				
				if(pname.equalsIgnoreCase("CHANGE")) pname="找赎";
				long payid = ((Long)resultArray[0]);
				int ttlq = ((Integer)resultArray[2]);
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(""+pname, ""+ttlq, PRICEF.format(resultArray[3]),"")));
				if(payid==1){
					cashTotal2 += ((Integer)resultArray[2]);
					cashTotal += ((Double)resultArray[3]);
				}
				
				tenderQty+=ttlq;
				ttllll +=((Double)resultArray[3]);
				
				CashDeclare d = new CashDeclare();
				d.payID = ((Long)resultArray[0]);
				d.name = (String) resultArray[1];
				d.total = ((Double)resultArray[3]);
				cl.put(d.payID, d);
			}
			rawResults2.close();
			addLine();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("合計 :", ""+ tenderQty, PRICEF.format(ttllll),"")));
			addBlank();
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("現金 :", ""+ cashTotal2, PRICEF.format(cashTotal),"")));
			datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("非現金", ""+ (tenderQty-cashTotal2), PRICEF.format(ttllll-cashTotal),"")));
			
			
			addBlank();
			addBlank();
			//Cancellation Report Section, mean Void of ordervoidlog
			String qry2 = "select approvedbyname,name,sum(qty),sum(linetotal),voidtype,approvedbyname,voidreason "+
					"from ordervoidlog " +
					"where voidtime " + getTimeWhere() +
					" AND voidtype = 1" +
					" group by approvedByID,voidreasonid " +
					"order by approvedByID,voidreasonid" 
		;
			GenericRawResults<Object[]> rawResults4 = itemDAO.queryRaw(qry2,new DataType[]{ DataType.STRING ,DataType.STRING,
					DataType.DOUBLE, DataType.DOUBLE,DataType.INTEGER,DataType.STRING,DataType.STRING});
			
			double tqty = 0;
			double ttamt = 0;
			int k=0;
			
			String padstr = "*";

			// one header line per approving staff
			for (Object[] resultArray : rawResults4) {
				if(k==0){
					datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("取消報告", "", "","")));
					k++;
				}
				ttamt += ((Double)resultArray[3]);
				tqty += ((Double)resultArray[2]);
				
				double d= (Double)resultArray[3];
				double q= (Double)resultArray[2];
				String sname = (String)resultArray[0];
				String pname = (String)resultArray[6];
				if(!padstr.equalsIgnoreCase(sname)){
					addBlank();
					datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel(sname, "", "","")));
					padstr = sname;
				}

				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("取消", ""+ (((int)q)*(-1)) , PRICEF.format(d*-1),"")));
			}
			if(k!=0){
				addLine();
				datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("合計 :", ""+ (((int)(tqty))*(-1)), PRICEF.format(ttamt*-1),"")));
			}
			addBlank();
			addBlank();
			
			//CHECKED UNCLOSED BILL
			String qryx = "select ordermain.id,ordermain.ordertotal as linetotal,"+
					"startbystaffid,startbystaffname as staffname ,tableID,tabName "+
			"from ordermain " +
			"where starttime " + getTimeWhere() + 
			" AND isclosed = 0";
			 
			GenericRawResults<Object[]> rawResults5 = itemDAO.queryRaw(qryx,new DataType[]{ DataType.LONG ,DataType.DOUBLE,
					DataType.LONG, DataType.STRING,DataType.STRING,DataType.STRING});
			try{
				double utotal = 0;
				int unum = 0;
				for (Object[] resultArray : rawResults5) {
					unum++;
					utotal += ((Double)resultArray[1]);
				}
			
				if(unum>0){
					addBlank();
					datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("未埋賬單", unum+"", PRICEF.format(utotal),"")));
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				rawResults5.close();
			}
			
			addBlank();
			addBlank();
			
			
			datas.add(new MultipleItem(1, 1, new TitleLabel("統計", 3,20)));
			
			Dao<Order, Integer> orddao = DAO.getInstance().getDao(Order.class);
			
			rawResults = orddao.queryRaw("select sum(ordertotal)/count(id) as avg ,sum( (strftime('%s',closetime) - strftime('%s',starttime) )/3600 ) /count(id) as avgtime , sum(ordertotal)/sum(guests) as avgg "+
					",count(id) as ctn , sum(guests) as ttlguest "+
					" from ordermain " + 
					" where closetime " + getTimeWhere() + 
					" AND isclosed =1 ", 
					new DataType[]{DataType.DOUBLE, DataType.DOUBLE, DataType.DOUBLE, DataType.INTEGER ,DataType.INTEGER}); 
		
			double o_avg =0; 
			double o_avg_t = 0;
			double o_avg_g = 0;
			int o_ctn = 0;
			int o_ttlguest = 0;
			for (Object[] resultArray : rawResults) {
				o_avg =  ((Double)resultArray[0]);
				o_avg_t =  ((Double)resultArray[1]);
				o_avg_g =  ((Double)resultArray[2]);
				o_ctn =  ((Integer)resultArray[3]);
				o_ttlguest=( (Integer)resultArray[4]);
			}
			
		datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("營業金額凈值", "" + ((int)o_ctn), PRICEF.format(netTotal), "")));
		datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("平均金額", "" + ((int)o_ctn), PRICEF.format(o_avg), "")));
		datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("人均消費", "" + o_ttlguest, PRICEF.format(o_avg_g), "")));
		datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("平均時間", "", PRICEF.format(o_avg_t), "")));
		addBlank();
		addBlank();
			
		}catch(Exception e){
			try{
				LogUtils.e("TZZREPORT", e.toString());
			}catch(Exception ee){
				LogUtils.e("TZZREPORT", ee.toString());
			}
		}
		return datas;
	}
	
	@Override
	public List<String> drawReport80() {
		List<String> list = new ArrayList<String>();
		for(int d=0;d<datas.size();d++){
			MultipleItem i = datas.get(d);
			switch (i.getItemType()) {
			case 1:
				TitleLabel label = (TitleLabel)i.getContent();
				String titleStr = "";
				if(label.fontsize>15){
					if(label.name.length()>22){
						titleStr = titleStr + "\u001d!\u0001";//Double
					}else{
						titleStr = titleStr + "\u001d!\u0011";//Double
					}
				}
				else{
					titleStr = titleStr + "\u001d!\0";
				}
				if(label.gravity==17){
						titleStr = titleStr + "\u001ba\u0001" + label.name;
				}else{
						titleStr = titleStr + "\u001ba\0";
						if (label.name.length()>50) {
							label.name = StringUtil.leftAdjust(label.name, 44);
						}
						titleStr = titleStr + label.name;
				}
				list.add(titleStr);
				break;
			case 2:
				String ss = "";
				if(i.getContent() instanceof NameQtyTotalLabel){
					NameQtyTotalLabel x = (NameQtyTotalLabel)i.getContent();
					ss+="\u001d!\0";
					ss+=StringUtil.leftAdjust(x.name, 18);
					ss+=StringUtil.rightAdjust(x.qty, 6);
					ss+=StringUtil.rightAdjust(x.total, 10);
					ss+=StringUtil.rightAdjust(x.percent, 8);
					list.add(ss);
				}else if(i.getContent() instanceof NameTotalLabel){
					NameTotalLabel x = (NameTotalLabel)i.getContent();
					ss+="\u001d!\0";
					ss+=StringUtil.leftAdjust(x.name, 18);
					ss+=StringUtil.rightAdjust(x.total, 20);
					list.add(ss);
				}
				break;
			case 5:
				break;
			default:
				System.out.println();
				break;
			}
		}
		return list;
	}
	@Override
	public String getName() {
		return "Cashout Report";
	}

	@Override
	public String getTimeWhere() {
		return " BETWEEN '1900-01-01 00:00:00' AND '2050-01-01 00:00:00'";
	}
}

/*
 * Writes sales CSV files into the wboupload folder on external storage: one file for every stored
 * order when orderID is null, or only for the order with that id. For each order it loads items,
 * taxes, tickets, tenders, financial rows and void logs through DAO. It then writes an H header
 * line, P lines for items and then voids, D lines for financials, M lines for tenders and T lines
 * for taxes, in that order. The UI callbacks do nothing; a failure leaves its message in msg and
 * returns false.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;

public class WBOExportFromDBTask extends AsyncTask<Void, Integer, Boolean> {
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wboupload/";
	/**
	 * Null selects all orders. The loop overwrites this with each order's id so that
	 * getFullFilePath names the file after the current order; after a run it holds the last id
	 * written.
	 */
	public Long orderID;
	private static final DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	private static final DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Fourteen-digit timestamp used in file names, so files for the same order written in
	 * different seconds do not collide.
	 */
	private static final DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");

	boolean noupload = false;
	String msg = "";

	public WBOExportFromDBTask(Long orderID) {
		this.orderID = orderID;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			File folder = new File(WORKING_FOLDER);
			if (!folder.exists()) {
				folder.mkdir();
			}
			List<Order> orders;
			if (orderID == null)
				orders = DAO.getInstance().getDao(Order.class).queryForAll();
			else
				orders = DAO.getInstance().getDao(Order.class).queryForEq("id", orderID);
			for (int j = 0; j < orders.size(); j++) {
				Order order = orders.get(j);
				// Must be set before getFullFilePath, which reads orderID to build the name.
				this.orderID = order.id;
				String path = getFullFilePath();
				FileWriter zipW = new FileWriter(path);
				order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
				order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
				order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
				order.voids = new ArrayList<OrderVoidLog>();

				List<OrderTender> ts = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
				List<OrderFinancial> fs = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
				List<OrderVoidLog> vs = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
				order.voids.addAll(vs);
				// Tender and financial rows are walked separately, as their counts may differ.
				for (int i = 0; i < ts.size(); i++) {
					OrderTender t = ts.get(i);
					// Only tender rows flagged isTender go to the M lines.
					if (t.isTender) {
						order.orderTenders.add(t);
					}
				}
				for (int i = 0; i < fs.size(); i++) {
					OrderFinancial f = fs.get(i);
					// Only financial rows not flagged isTender go to the D lines, the opposite
					// filter from tenders.
					if (!f.isTender) {
						order.orderFinancials.add(f);
					}
				}

				// Header fields include order id, start date, start and close times, starting
				// staff twice, the order total, starting and closing terminals, and the device
				// address, store number and terminal id.
				zipW.append("H," + order.id + "," + "1,," + df.format(order.startTime) + "," + hf.format(order.startTime)
						+ "," + hf.format(order.closeTime) + "," + order.startByStaffID + "," + order.startByStaffID
						+ ",Sale," + order.getTotal() + ",1," + "0,0," + order.startByTermID + "," + order.closeByTermID
						+ "," + ePOSApplication.IPADDRESS + "," + ePOSApplication.WBO_STORE_NUMBER + "," + ePOSApplication.termID + "\n");
				for (int k = 0; k < order.orderitems.size(); k++) {
					Orderitem item = order.orderitems.get(k);
					// updateLineTotal runs first so the sign is current: a line total of -2.50 is
					// written as "refund", while zero or more is written as "sale".
					item.updateLineTotal();
					zipW.append("P,," + item.itemID + "," + 1 + ","+(item.linetotal.doubleValue() >=0?"sale":"refund")+"," 
							+ item.qty + "," + item.price + "," + item.discAmount + "," + 0 + "," + 0 + ","
							+ hf.format(item.recordTime) + "," + order.startByStaffID + "," + order.startByTermID + ","
							+ 1 + "," + item.discID + ",," + "\n");
				}
				for (int k = 0; k < order.voids.size(); k++) {
					OrderVoidLog item = order.voids.get(k);
					// Voids reuse the P layout with type "void", and the staff column holds
					// voidByID instead of the order's starting staff.
					zipW.append("P,," + item.itemID + "," + 1 + ",void," + item.qty + "," + item.price + ","
							+ item.discAmount + "," + 0 + "," + 0 + ","	+ hf.format(item.recordTime) + "," + item.voidByID + "," + order.startByTermID + ","
							+ 1 + "," + item.discID + ",," + "\n");
				}
				for (int k = 0; k < order.orderFinancials.size(); k++) {
					OrderFinancial f = order.orderFinancials.get(k);
					// The amount comes from calcTotal(order), so it depends on the order's loaded
					// items rather than a stored total.
					zipW.append("D," + f.name + "," + f.calcTotal(order) + "," + f.payID + ",\n");
				}
				for (int k = 0; k < order.orderTenders.size(); k++) {
					OrderTender t = order.orderTenders.get(k);
					// A null sn is written as an empty field, so every M line has the same column
					// count; T lines do the same.
					zipW.append("M," + t.name + "," + t.total + "," + t.payID+ "," + (t.sn!=null?t.sn:"") + ",\n");
				}
				for (int k = 0; k < order.ordertaxs.size(); k++) {
					OrderTax t = order.ordertaxs.get(k);
					zipW.append("T," + t.name + "," + t.total + "," + t.taxID + "," + (t.sn!=null?t.sn:"") + ",\n");
				}
				zipW.flush();
				zipW.close();
			}

		} catch (Exception e) {
			// Any exception stops the whole loop, so orders after the failing one get no file.
			msg = e.getMessage();
			return false;
		}

		return true;
	}
	

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
	/**
	 * Name pattern: sales-site-store-terminal-orderID-IPaddress-timestamp.csv.
	 */
	public String getFullFilePath(){
		return WORKING_FOLDER + "sales-" + ePOSApplication.WBO_SITE_NAME +"-"+ ePOSApplication.WBO_STORE_NUMBER + "-" + ePOSApplication.termID + "-" + orderID +"-IP"+ePOSApplication.IPADDRESS+"-"+
	    ff.format(System.currentTimeMillis())+ ".csv";
	}
 

 
}

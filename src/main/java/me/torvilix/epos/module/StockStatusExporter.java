/*
 * Writes stock figures to a timestamped CSV report in a folder on external storage. The
 * constructor creates that folder if it is absent, before exportStockStatus writes into it. The
 * export writes header lines, a column row and one row per item in sorted order.
 */
package me.torvilix.epos.module;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import me.torvilix.epos.Version;
import me.torvilix.epos.data.StockStatus;
import me.torvilix.epos.ePOSApplication;

public class StockStatusExporter {
	private static final String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/stockreport/";
	private static final DateFormat fileStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	private static final DateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public StockStatusExporter(){
		File f = new File(WORKING_FOLDER);
		if(!f.exists()){
			f.mkdir();
		}
	}
	
	public void exportStockStatus(List<StockStatus> lstStock) {
		try {
			// The name carries a millisecond timestamp, so repeated exports produce separate files
			// rather than overwriting one another.
			String fileFullname = WORKING_FOLDER+"stockreport"+"-"+ Version.getVersion() +"-"+ 
								fileStampFormat.format(System.currentTimeMillis()) + ".csv";
			FileWriter fw = new FileWriter(fileFullname);
			fw.write("Stock List Report\n");
			fw.write("Time:" + ","+ clockFormat.format(System.currentTimeMillis()) + "\n");
			fw.write("Operator:" + ","+ePOSApplication.employee.FirstName+"\n");
			fw.write("Code,Name,Begin Stock,Sale Qty,Stock in,End Stock\n");
			// Sorts the caller's own list in place, by StockStatus's natural order, before any
			// rows are written.
			Collections.sort(lstStock); 
			for(int i=0; i < lstStock.size(); i++) {
				StockStatus si = lstStock.get(i); 
				fw.write(si.itemID+","+si.name+","+si.openQty+","+
						si.saleQty+","+si.tranQty+","+si.closeQty+"\n");
			}
			fw.close();
		} catch (Exception e) {
			// Any failure is only logged here; the caller gets no result or exception.
			Log.e("HKHKSE", "export error "+ e.toString());
		}
	}

}

/*
 * Downloads today's sales summary for the configured store over HTTPS, shows it in an optional
 * list adapter and queues two print jobs. onPreExecute clears the shared json field and the
 * adapter, doInBackground stores the response body in json, and onPostExecute parses it into a
 * WBOReport. From the report it builds two MultipleItem lists: rettemp holds product sales and
 * media sales, each with a total row, and media holds a separate header with store and timestamp
 * plus the media breakdown. drawReport turns each list into printer strings, which HardwareManager
 * receives as jobs.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.SalesByMedia;
import me.torvilix.epos.report.SalesByProduct;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.report.WBOReport;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.ui.activity.MultipleItemQuickAdapter;

public class WBOFetchSalesTask extends AsyncTask<Void, Integer, Boolean> {
	private Context context;
	MultipleItemQuickAdapter reportContentAdapter;
	/**
	 * Only a host suffix and path: getURL puts the scheme and the site name in front and the store
	 * number and query parameters after it.
	 */
	private  String wbourl = ".w-bo.com/api/pos/sales?store=";
	DecimalFormat PRICEF = new DecimalFormat("###0.00;-###0.00");
	
	public WBOFetchSalesTask(Context context, MultipleItemQuickAdapter reportContentAdapter) {
		this.context = context;
		if(reportContentAdapter!=null)
			this.reportContentAdapter = reportContentAdapter;
	}
	
	private String getURL(String url){
		// date_from and date_to are both today's date in yyyy-MM-dd, so the query covers the
		// current day only. The ts parameter with the current millis makes each URL distinct,
		// alongside the no-cache settings on the connection.
		return String.format("https://" + ePOSApplication.WBO_SITE_NAME+url+ePOSApplication.WBO_STORE_NUMBER+"&date_from="+DF.format(new Date())+"&date_to="+DF.format(new Date()))+"&ts="+System.currentTimeMillis()+ePOSApplication.appendKey();
	}

	/**
	 * Written on the background thread in doInBackground, read on the UI thread in onPostExecute,
	 * and reset in onPreExecute before each run.
	 */
	private String json = "";
	byte[] result = null;
	/**
	 * SimpleDateFormat is not thread-safe. DF is used from the background thread through getURL,
	 * and DTF only from onPostExecute.
	 */
	DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat DTF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URL ou = null;
			ou = new URL(getURL(wbourl));
			
			HttpsURLConnection ol = (HttpsURLConnection) ou
					.openConnection();
			
			ol.setRequestProperty("Cache-Control","no-cache");
			ol.setUseCaches(false);
			ol.setDefaultUseCaches(false);
			ol.connect();
			// Any status other than 200 returns false and onPostExecute does nothing, so the
			// adapter stays empty after onPreExecute cleared it.
			if(ol.getResponseCode()!=200)
				return false;
			BufferedReader in = new BufferedReader(new InputStreamReader(ol.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
            in.close();
    		  ol.disconnect();
            return true;
		} catch (Exception e) {
		  return false;
	  }
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {

	}

	@Override
	protected void onPreExecute() {
		// Clearing here means a failed fetch shows an empty list instead of the previous run's
		// data.
		json = "";
		result = null;
		if(reportContentAdapter!=null)
			reportContentAdapter.setNewData(new ArrayList<MultipleItem>());
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			try{
				WBOReport report = new WBOReport();
				// A parse failure, or a missing array read in the loops below, throws into the
				// empty catch, so nothing is shown or printed.
				report = JSON.parseObject(json, WBOReport.class);
				List<MultipleItem> rettemp = new ArrayList<MultipleItem>();
				List<MultipleItem> media = new ArrayList<MultipleItem>();
				// Blank title rows act as vertical spacers before the section heading.
				rettemp.add(new MultipleItem(1,1,new TitleLabel("",3,10)));
				rettemp.add(new MultipleItem(1,1,new TitleLabel("",3,10)));
				rettemp.add(new MultipleItem(1,1, new TitleLabel("Sales By Product",17,20)));
				double sum = 0;
				double total = 0;
				// sum is a double, so the quantity total prints as for example "5.0". Products of
				// qty 2 at 3.5 and qty 3 at 1.25 give sum 5.0 and total 10.75, printed as "10.75".
				for(int i=0; i<report.sales_by_product.length; i++){
					SalesByProduct sbp = report.sales_by_product[i];
					rettemp.add(new MultipleItem(2, 1,new NameQtyTotalLabel(sbp.article_name, sbp.totalqty + "", PRICEF.format(sbp.gross_sales), "")));
					sum = sum + sbp.totalqty;
					total = total + sbp.gross_sales;
				}
				// A dash rule of width 74 separates the rows from the total.
				rettemp.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 74, "-"),3)));
				rettemp.add(new MultipleItem(2,1,new NameQtyTotalLabel("Total", sum + "", PRICEF.format(total))));
				rettemp.add(new MultipleItem(1,1,new TitleLabel("",3,10)));
				rettemp.add(new MultipleItem(1,1,new TitleLabel("",3,10)));
				rettemp.add(new MultipleItem(1,1, new TitleLabel("Sales By Media",17,20)));

				int ntrans_total = 0;
				double rev_total = 0;
				// The media list is a second, self-contained printout with its own store title and
				// current timestamp.
				media.add(new MultipleItem(1,1, new TitleLabel("WBO Sales for "+ePOSApplication.WBO_STORE_NUMBER,17,20)));
				media.add(new MultipleItem(1,1, new TitleLabel("",3,10)));
				media.add(new MultipleItem(1,1, new TitleLabel(DTF.format(new Date()),17,22)));
				media.add(new MultipleItem(1,1, new TitleLabel("",3,10)));
				media.add(new MultipleItem(1,1, new TitleLabel("Sales By Media",17,22)));
				media.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 74, "-"),3)));
				for(int i=0; i<report.sales_by_media.length; i++){
					SalesByMedia sbp = report.sales_by_media[i];
					// Entries with a null or empty media name are left out of both lists and out
					// of both totals.
					if(sbp.media!=null && sbp.media.length() >0){
						rettemp.add(new MultipleItem(2, 1,new NameQtyTotalLabel(sbp.media, sbp.ntrans + "", PRICEF.format(sbp.rev),"")));
						// The screen row prints ntrans as it is, while this row and the totals use
						// ntrans cast to int.
						media.add(new MultipleItem(2, 1, new NameQtyTotalLabel(sbp.media, Integer.valueOf((int)sbp.ntrans).toString(), PRICEF.format(sbp.rev),"")));
						ntrans_total = ntrans_total+(int)sbp.ntrans;
						rev_total = rev_total + sbp.rev;
					}
				}
				rettemp.add(new MultipleItem(1,1, new TitleLabel(StringUtil.leftAdjust("-", 74, "-"),3)));
				rettemp.add(new MultipleItem(2,1,new NameQtyTotalLabel("Total", ntrans_total + "", PRICEF.format(rev_total))));
				media.add(new MultipleItem(1,1, new TitleLabel(StringUtil.leftAdjust("-", 74, "-"),3)));
				media.add(new MultipleItem(2,1,new NameQtyTotalLabel("Total", ntrans_total + "", PRICEF.format(rev_total))));
				if(reportContentAdapter!=null) {
					reportContentAdapter.setNewData(rettemp);
					reportContentAdapter.notifyDataSetChanged();
				}
				// Both jobs are queued even when no adapter was given, with the combined report
				// first and the media-only report second.
				HardwareManager.getHM(context).addJob(drawReport(rettemp));
				HardwareManager.getHM(context).addJob(drawReport(media));
			}
			catch(Exception e){}
		}
	}

	/**
	 * Turns each item into one printer line. Type 1 titles get a size command, which depends on
	 * whether fontsize is over 15 and the name is over 22 characters, then a justification
	 * command: centred when gravity is CENTER, otherwise left, with names over 50 characters cut
	 * down through leftAdjust to 44. Type 2 rows become three fixed columns. Type 5 and any other
	 * type add no line.
	 */
	public List<String> drawReport(List<MultipleItem> report){
		List<String> ret = new ArrayList<String>();
		for(int i=0; i<report.size(); i++){
			MultipleItem m = report.get(i);
			switch(m.getItemType()){
				case 1:
					String str = "";
					TitleLabel tl = (TitleLabel)m.getContent();
						// GS ! n selects the character size
						if(tl.fontsize > 15){
							if(tl.name.length() >22 )
								str = str + "" + (char) 29 + (char) 33 + (char) 16;
							else
								str = str + "" + (char) 29 + (char) 33 + (char) 17;
						}else{
							str = str + "" + (char) 29 + (char) 33 + (char) 0;
						}
					
						// ESC a n selects the justification
						if(tl.gravity==Gravity.CENTER){
							str = str + "" + (char) 27 + "a" + (char) 1 + tl.name;
							
						}else{
						
							str = str + "" + (char) 27 + "a" + (char) 0;
							
							if(tl.name.length()>50)
								tl.name = StringUtil.leftAdjust(tl.name, 44);
							
							str = str + tl.name;
						}
					ret.add(str);
					break;
				case 2:
					if(m.getContent() instanceof NameQtyTotalLabel){
						NameQtyTotalLabel nqtl = (NameQtyTotalLabel)m.getContent();
						// Name, quantity and total are padded to widths of 18, 8 and 16, which
						// gives 42 characters after the size prefix.
						ret.add("" + (char) 29 + (char) 33 + (char) 1 + StringUtil.leftAdjust(nqtl.name, 18) + StringUtil.rightAdjust(nqtl.qty + "", 8) + StringUtil.rightAdjust(nqtl.total, 16));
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
}

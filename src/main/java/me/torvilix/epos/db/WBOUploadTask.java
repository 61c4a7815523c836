/*
 * Exports orders from the local database to a CSV file on external storage and posts that file to
 * the server as a multipart HTTPS upload. doInBackground loads either every order or only the
 * order whose id was given, attaches each order's items, taxes, tickets, voids, tenders and
 * financials, writes them as typed rows, and then streams the file to the server. The msg field
 * carries the failure reason from the background thread to onPostExecute. Progress and result
 * dialogs appear only when no order id was given, so a single-order upload runs without any UI.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.litesuits.common.io.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;

/**
 * The Boolean result is true only when the whole upload completes and the server answers with a
 * 2xx status.
 */
public class WBOUploadTask extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Path fragment that getURL places right after the site name; because it ends in "store=", the
	 * store number follows it directly.
	 */
	private String wbourl = ".w-bo.com/api/pos/collect?store=";
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/wbo/upload/";
	private Context context;
	/**
	 * Null means upload all orders and show dialogs; otherwise only this order is exported, with
	 * no dialogs.
	 */
	public Long orderID = null;
	
	public WBOUploadTask(Context con, Long order){
		context = con ;
		orderID = order;
	}
	
	private String getURL(String path){
		return "https://"+ ePOSApplication.WBO_SITE_NAME+path+ePOSApplication.WBO_STORE_NUMBER+"&ts="+alldf.format(new Date())  +  ePOSApplication.appendKey();
	}
	
	/**
	 * df and hf fill the date and time columns of the CSV, and alldf fills the ts query parameter.
	 */
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat hf = new SimpleDateFormat("HH:mm:ss");
	DateFormat alldf = new SimpleDateFormat("yyyyMMddHHmmss");

	HttpsURLConnection connection = null;
	DataOutputStream outputStream = null;
	DataInputStream inputStream = null;
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	/**
	 * This must match the boundary in the Content-Type header and in the opening and closing
	 * delimiters written to the body.
	 */
	String boundary =  "*****";
	int bytesRead, bytesAvailable, bufferSize;
	byte[] buffer;
	int maxBufferSize = 1024*1024;
	MaterialDialog dialog ;
	
	/**
	 * Stays empty on success and is read by onPostExecute only when the upload fails.
	 */
	String msg= "";
	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			File dir = new File(WORKING_FOLDER);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Clears any earlier export, so the folder holds only the sales.csv written below.
			FileUtils.cleanDirectory(new File(WORKING_FOLDER));
			String filename = WORKING_FOLDER+"sales.csv";

			Writer w = new FileWriter(filename);
			List<Order> orders;
			
			// queryForEq returns a list, so an unknown id gives an empty CSV that is still
			// uploaded.
			if(orderID==null)
				orders = DAO.getInstance().getDao(Order.class).queryForAll();
			else
				orders = DAO.getInstance().getDao(Order.class).queryForEq("id", orderID);
			
			for (int i=0; i<orders.size();i++){
				Order order = orders.get(i);
				order.orderitems = DAO.getInstance().getDao(Orderitem.class).queryForEq("orderid", order.id);
				order.ordertaxs = DAO.getInstance().getDao(OrderTax.class).queryForEq("orderid", order.id);
				order.ordertickets = DAO.getInstance().getDao(Orderticket.class).queryForEq("orderid", order.id);
				order.voids = new ArrayList<OrderVoidLog>();
				List<OrderTender> t = DAO.getInstance().getDao(OrderTender.class).queryForEq("orderid", order.id);
				List<OrderFinancial> f = DAO.getInstance().getDao(OrderFinancial.class).queryForEq("orderid", order.id);
				List<OrderVoidLog> v = DAO.getInstance().getDao(OrderVoidLog.class).queryForEq("orderid", order.id);
				
				if(v!=null) order.voids.addAll(v);
				
				// Tenders and financials are paired by the same index x. Tenders are kept when
				// isTender is set, and financials are kept when it is not.
				for(int x = 0; x<t.size();x++){
					OrderTender ot = t.get(x);
					if(ot.isTender)
						order.orderTenders.add(ot);
					OrderFinancial of = f.get(x);
					if(!of.isTender)
						order.orderFinancials.add(of);
				}
				
				// H row: id, start date, start and close times, the starting staff id twice, the
				// total from getTotal(false), and the start and close terminal ids.
				w.append(
					"H,"+order.id + ",1,," + df.format(order.startTime) + "," + hf.format(order.startTime) +
					"," + hf.format(order.closeTime) + "," +order.startByStaffID+","+ order.startByStaffID +",Sale,"
					+ order.getTotal(false) + ",1,"+0+",0," +order.startByTermID +"," +order.closeByTermID +"\n"
				);
				
				for(int j=0; j<order.orderitems.size();j++){
					Orderitem ot = order.orderitems.get(j);
					// P sale row. The second field is left empty, and the staff and terminal come
					// from the order rather than the item.
					w.append(
					"P,"+ "," + ot.itemID + ",1" + ",sale," + ot.qty + "," + ot.price +
					"," + ot.discAmount + ",0,0" + "," + hf.format(ot.recordTime) + "," +order.startByStaffID +
					"," + order.startByTermID + ",1" + ",," + "\n"
					);
				}
				
				for(int j=0; j<order.voids.size();j++){
					OrderVoidLog ot = order.voids.get(j);
					// P void row. The voidByID and voidByName values take the staff and terminal
					// positions.
					w.append(
					"P,"+ "," + ot.itemID + ",1" + ",void," + ot.qty + "," + ot.price +
					"," + ot.discAmount + ",0,0" + "," + hf.format(ot.recordTime) + "," +ot.voidByID +
					"," + ot.voidByName + ",1" + ",," + "\n"
					);
				}

				for(int j=0; j<order.orderFinancials.size();j++){
					OrderFinancial ot = order.orderFinancials.get(j);
					w.append(
					"D,"+ot.name +","+ot.calcTotal(order)+","
					+"\n");
				}

				for(int j=0; j<order.orderTenders.size();j++){
					OrderTender ot = order.orderTenders.get(j);
					w.append(
					"M,"+ot.name +","+ot.total+","+(ot.sn!=null ? ot.sn : "") +","
					+"\n");
				}

				for(int j=0; j<order.ordertaxs.size();j++){
					OrderTax ot = order.ordertaxs.get(j);
					w.append(
					"T,"+ot.name +","+ot.total+","+ot.taxID+","+(ot.sn!=null ? ot.sn : "") +","
					+"\n");
				}

			}
			// The writer must be closed before the file is read back, or buffered rows would be
			// missing from the upload.
			w.close();

			FileInputStream fileInputStream = new FileInputStream(new File(filename) );
			// open a URL connection to the server
			URL url = new URL(getURL(wbourl));

			connection = (HttpsURLConnection) url.openConnection();
			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Enable POST method
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestMethod("POST");


			connection.setRequestProperty("Connection", "Keep-Alive");

			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream() );
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// The filename sent in the form is the full local path, not just sales.csv.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
					+ filename + "\"" + lineEnd);
			
			outputStream.writeBytes(lineEnd);

			// create a buffer of maximum size
			bytesAvailable = fileInputStream.available();
			// Chunk sizes follow available(). For a 2.5 MiB file this gives 1 MiB, 1 MiB and then
			// 0.5 MiB. After that a zero-length read returns 0 and ends the loop.
			bufferSize = Math.min(bytesAvailable, maxBufferSize);
			buffer = new byte[bufferSize];
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();

				bufferSize = Math.min(bytesAvailable, maxBufferSize);

				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}
			// send multipart form data necesssary after file data
			outputStream.writeBytes(lineEnd);
			// The closing delimiter has the form "--*****--" and ends the multipart body.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Reading the response code is what completes the request. Any status outside the 2xx
			// range is reported as a failure.
			int responseCode = connection.getResponseCode();
			String responseMessage = connection.getResponseMessage();

			fileInputStream.close();
			outputStream.flush();
			outputStream.close();
			
			// For example, a 404 response sets msg to "404 Not Found".
			if (responseCode < 200 || responseCode >= 300) {
				msg = responseCode + " " + responseMessage;
				return false;
			}
			return true;
		} catch(Exception e){
			// Any exception ends the task with false, and its message, which may be null, is shown
			// to the user.
			msg = e.getMessage();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		dialog.incrementProgress(1);
	}

	@Override
	protected void onPreExecute() {
		// The dialog exists only for a full upload, which is why onPostExecute checks the same
		// condition before using it.
		if(orderID ==null)
		dialog = new MaterialDialog.Builder(context)
        .title("Upload Data To "+getURL(wbourl))
        .content("")
        .theme(Theme.DARK)
        .show();
		
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if(orderID ==null){
			dialog.setContent("done");
			dialog.dismiss();
			if(result){
				new MaterialDialog.Builder(context)
		        .content("\n\nUpload to "+getURL(wbourl)+" Done!\n\n")
		        .contentGravity(GravityEnum.CENTER)
		        .buttonsGravity(GravityEnum.CENTER)
		        .neutralText("Close")
		        .show();
			} else {
				new MaterialDialog.Builder(context)
		        .content("\n\nUpload Failed! "+msg+"\n\n")
		        .contentGravity(GravityEnum.CENTER)
		        .buttonsGravity(GravityEnum.CENTER)
		        .neutralText("Close")
		        .show();
			}
		}
	}
}

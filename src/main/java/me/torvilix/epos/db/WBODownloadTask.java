/*
 * Downloads a data archive from the back office, unpacks it and hands off to WBOImportTask.
 * doInBackground skips the download when a dldone.zip already sits in the working folder and uses
 * that file instead; otherwise it streams data.zip while publishing a percentage. It then deletes
 * everything else in the working folder, including earlier extracted output, and unzips into
 * wbo/out. onPreExecute raises ePOSApplication.isUpdating and shows a progress dialog;
 * onPostExecute dismisses it, clears the flag and on success stores the timestamp under the MENU
 * id tag before starting the import.
 */
package me.torvilix.epos.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.lidroid.xutils.DbUtils;
import com.litesuits.common.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Utils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.utils.DecompressFast;
import me.torvilix.epos.utils.LogUtils;

public class WBODownloadTask extends AsyncTask<Void, Integer, Boolean> {
	
	private String wbourl = ".backoffice.example/api/pos/data?store=";
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory()+"/wbo";
	private String OUTPUT_FOLDER = Environment.getExternalStorageDirectory()+"/wbo/out/";
	/**
	 * Stored as the MENU id after a successful run; zero or negative skips that.
	 */
	public long timestamp = 0;
	public String[] wheres = new String[]{
			"( len(FirstName)  > 0) OR ( len(LastName)  > 0)", 
			"( len(GroupName)  > 0)",
			"( len(DepartmentDesc)  > 0)",
			"(Department > 0)",
			"link > 0",
			"( len(ScreenName)  > 0)",
			"(len(Name)  > 0)",
			"(id > 0)",
			"screenid > 0",
			"(len(MediaName)  > 0)",
			"(len(DiscountName)  > 0)"
	};
	MaterialDialog dialog;

	Connection con = null;
	Statement stat = null;
    ResultSet rs = null;
    DbUtils db;
	String 
			user = "sa",
			passwd = "DB_PASSWORD",
			port = "1433",
			ip = "192.168.181.199";

	/**
	 * Its length sets the progress dialog's maximum; an entry holding a comma uses the part before
	 * it as the table name for class lookup.
	 */
	String[] tables = {"POSUser","MajorGroup","Department","PLU","PLURequired","ScreenHeader","PriceLevel","SystemPrinter"};
	private String TAG = "SYNCDATA";
	private Context context;
	
	/**
	 * Connection settings come from the default shared preferences keys IP, USER, PASSWORD and
	 * PORT, with the field values as fallbacks.
	 */
	public WBODownloadTask(Context c, long timestamp){
		this.context = c;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		this.ip =  sp.getString("IP", "192.168.181.199");
		this.user =  sp.getString("USER", "sa");
		this.passwd =  sp.getString("PASSWORD", "DB_PASSWORD");
		this.port =  sp.getString("PORT", "1433");
		this.timestamp = timestamp;

	}
	
	/**
	 * Returns the text before the first comma, or the whole string when there is none; A,B gives
	 * A.
	 */
	private String getSingleTableName(String t){
		String[] ts = t.split(",");
		return ts[0];
	}
	
	private boolean hasTwoTables(String t){
		if(t.indexOf(",")!=-1) return true;
		return false;
	}
	
	/**
	 * Opens the connection once and reuses it while con is set; a missing driver class is only
	 * printed, so the failure surfaces from getConnection, which targets database PCWS40 and logs
	 * and rethrows any error.
	 */
	private void buildConnection() throws Exception{
		if(con!=null)return;
		try {
		     Class.forName("net.sourceforge.jtds.jdbc.Driver");      
		} catch (ClassNotFoundException e) {                                 
		   // Could not find the driver class.
		       e.printStackTrace();
		}
		
		try {
			
			con = DriverManager.getConnection("jdbc:jtds:sqlserver://"+this.ip+":"+this.port+"/PCWS40", this.user,this.passwd);
		} catch (Exception e) {
			LogUtils.e(this.TAG,e.toString());
			throw e;
		}
	}
	
	/**
	 * Close errors are printed and rethrown to the caller.
	 */
	private void closeConnection() throws Exception {
		if(con!=null) {
			try {
				con.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	private String getURL(String u) {
		// Store numbers shorter than three characters go through StringUtil.rightAdjust with width
		// 3 and 0, and the result is written back to the shared global, so later URL builders see
		// it too.
		if(ePOSApplication.WBO_STORE_NUMBER.length() < 3)
			ePOSApplication.WBO_STORE_NUMBER = StringUtil.rightAdjust(ePOSApplication.WBO_STORE_NUMBER,3, "0");
		return "https://"+ePOSApplication.WBO_SITE_NAME+u+ePOSApplication.WBO_STORE_NUMBER+"&ts="+System.currentTimeMillis()+ePOSApplication.appendKey();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try{
			File zipFile ;
			File myFolder = new File(WORKING_FOLDER);
			if(!myFolder.exists())myFolder.mkdir();
			String fileName = "data.zip";
			// A leftover dldone.zip takes priority over a network fetch.
			if(!new File(WORKING_FOLDER+"/dldone.zip").exists()) {
				URL u = new URL(getURL(wbourl));
				URLConnection conn = (HttpsURLConnection) u.openConnection();
				
				conn.setUseCaches(false);                 //Don't use a Cached Copy
				conn.setDefaultUseCaches(false);
				conn.connect();
				// The size comes from this connection; the bytes come from a second request that
				// openStream makes to the same URL.
				int totalLength = conn.getContentLength();
				InputStream is = u.openStream();
				File augcopys = new File(WORKING_FOLDER);
				if(!augcopys.exists())augcopys.mkdir();
				FileOutputStream fos = new FileOutputStream(WORKING_FOLDER+"/"+fileName);
				byte[] buffer = new byte[1024];
				int len1 = 0;
				long total = 0;
				int lastProgress = 0;
				while ((len1 = is.read(buffer)) != -1) {
					total += len1; //total = total + len1
					// The cast applies to total before the multiply, e.g. 51200 of 102400 bytes
					// gives 50; each value goes to the dialog's incrementProgress.
					int p = (int)total*100/totalLength;
					publishProgress(p);
					if(p%10 == 0 && lastProgress!=p) {
						lastProgress = p;
					}
					fos.write(buffer, 0, len1);
				}
				is.close();
				fos.close();
			}else {
				fileName = "dldone.zip";
			}

			zipFile = new File(WORKING_FOLDER+"/"+fileName);
			// A missing or empty archive ends the task with false, which shows the failure toast.
			if(!zipFile.exists() || (zipFile.exists() && zipFile.length() == 0) ) return false;
			
			// Clears every other entry, including the out folder from a previous run, so only this
			// archive's contents remain after unzip.
			this.cleanDirectoryExceptDL(new File(WORKING_FOLDER), fileName);
			new DecompressFast(WORKING_FOLDER+"/"+fileName, OUTPUT_FOLDER).unzip();
			File outputFolder = new File(OUTPUT_FOLDER);
			File[] fileArr = outputFolder.listFiles();
			File latestFile = null;
			// Picks the .upd file with the newest modification time; on a tie the first one listed
			// is kept.
			for(int i=0;i<fileArr.length;i++){
				File file = fileArr[i];
				if(file.getName().endsWith(".upd")){
					if(latestFile==null){
						latestFile = file;
						latestFile.getAbsolutePath();
					}else if(file.lastModified() > latestFile.lastModified()){
						latestFile = file;
						latestFile.getAbsolutePath();
					}
				}
			}
			
			return true;
		}catch(Exception e){
			// Any failure is logged under download_menu and reported as false.
			LogUtils.r10log("download_menu", e.toString());
			return false;
		}
	}
	
	/**
	 * Directories go through FileUtils.deleteDirectory; a file that cannot be deleted raises
	 * FileNotFoundException if it was already gone, else IOException.
	 */
	public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else {
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent) {
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                String message =
                    "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }
	
	/**
	 * Deletes each entry except the one whose name matches fileName ignoring case; a failure does
	 * not stop the loop, and the last IOException is rethrown at the end.
	 */
	public static void cleanDirectoryExceptDL(File directory, String fileName) throws IOException {
        if (!directory.exists()) {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory()) {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        File[] files = directory.listFiles();
        if (files == null) {  // null if security restricted
            throw new IOException("Failed to list contents of " + directory);
        }

        IOException exception = null;
        for (File file : files) {
            try {
            	if(!file.getName().equalsIgnoreCase(fileName)) forceDelete(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.incrementProgress(values[0]);
	}
	@Override
	protected void onPreExecute() {
		// Set before the dialog appears and cleared at the end of onPostExecute for both outcomes.
		ePOSApplication.isUpdating = true;
		dialog = new MaterialDialog.Builder(context)
	    .title("Syncing Data From "+getURL(wbourl))
	    .content("")
	    .theme(Theme.DARK)
	    .progress(false, tables.length)
	    .show();
	}
	@Override
	protected void onPostExecute(Boolean result) {
		dialog.setContent("done");
		dialog.dismiss();
		if(result){
			// The import runs only after a successful download, and the MENU id is recorded first
			// when timestamp is positive.
			if(timestamp>0)SPIDUtils.getInstance().setIDForTag(IDType.MENU.getTag(), timestamp);
			WBOImportTask wboImportTask = new WBOImportTask(context);
			wboImportTask.execute(new Void[0]);
		} else {
			Toast.makeText(context, "Sync Table Failed", Toast.LENGTH_LONG).show();
		}

		ePOSApplication.isUpdating = false;
	}
	
	/**
	 * Builds the class name from the app package plus the table name, e.g. PLU gives the package
	 * followed by .PLU; returns null when no such class loads.
	 */
	private Class getClassForTable(String t){
		String cls = Utils.getPackageName()+"."+getSingleTableName(t);
		Class target = null;
		try {
			target=Class.forName(cls);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return target;
	}
	
	/**
	 * Returns the public fields of the table's class, or an empty array when the class lookup
	 * returned null and getFields threw.
	 */
	private Field[] getFieldInfo(String t){
		Class target = getClassForTable(t);
		Field[] fileds = new Field[0];
		try {
			Field[] list = target.getFields();
			fileds = list;
			for(int i=0;i<list.length;i++){
				Field f = list[i];
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileds;
	}

	

}

/*
 * Downloads a zip of store data over HTTPS into a working folder on external storage, or reuses an
 * archive named dldone.zip if one is already there. It then empties the folder except for that
 * archive, checks that every entry unpacks inside the out folder, and extracts it. onPreExecute
 * sets ePOSApplication.isUpdating and shows a progress dialog, and doInBackground feeds that
 * dialog through publishProgress. onPostExecute dismisses it, clears the flag and, on success,
 * stores the menu timestamp and starts WBOImportTask. Helpers for a jTDS database connection and
 * for looking up entity classes by table name sit beside this flow.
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.Utils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.utils.DecompressFast;
import me.torvilix.epos.utils.LogUtils;

public class WBODownloadTaskOLD extends AsyncTask<Void, Integer, Boolean> {
	MaterialDialog dialog;
	private Context context;
	DbUtils db;
	/**
	 * URL fragment that getURL places between the site name and the store number.
	 */
	private String wbourl = ".w-bo.com/api/pos/data?store=";
	private String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/wbo";
	/**
	 * Lies inside WORKING_FOLDER, so cleanDirectoryExceptDL also deletes the previous extraction
	 * before each unzip.
	 */
	private String OUTPUT_FOLDER = Environment.getExternalStorageDirectory() + "/wbo" + "/out/";
/**
 * Written as the MENU id in onPostExecute, only after a successful download and only when it is
 * greater than zero.
 */
public long timestamp=0;
	public String[] wheres = { "( len(FirstName)  > 0) OR ( len(LastName)  > 0)",
	"( len(GroupName)  > 0)",
	"( len(DepartmentDesc)  > 0)", "(Department > 0)", "link > 0", "( len(ScreenName)  > 0)",
	"(len(Name)  > 0)", "(id > 0)", "screenid > 0","(len(MediaName)  > 0)","(len(DiscountName)  > 0)" };
	Connection con = null;
	Statement stat = null;
	ResultSet rs = null;
	String user = "sa";
	String passwd = "sam";
	String port = "1433";
	String ip = "192.168.181.199";
	String[] tables = { "POSUser", "MajorGroup", "Department", "PLU", "PLURequired", "ScreenHeader", "PriceLevel",
			"SystemPrinter" };
	private String TAG = "SYNCDATA";

	/**
	 * Connection settings come from the default SharedPreferences, and each key falls back to the
	 * same value used as the field's initialiser.
	 */
	public WBODownloadTaskOLD(Context c,long timestmap) {
		context = c;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		ip = preferences.getString("IP", "192.168.181.199");
		user = preferences.getString("USER", "sa");
		passwd = preferences.getString("PASSWORD", "sam");
		port = preferences.getString("PORT", "1433");
		this.timestamp=timestmap;
	}

	/**
	 * Returns the text before the first comma, or the whole string when it has no comma;
	 * "PLU,PLURequired" gives "PLU".
	 */
	private String getSingleTableName(String tableInfo) {
		return tableInfo.split(",")[0];
	}

	private boolean hasTwoTables(String tableInfo) {
		if (tableInfo.indexOf(",") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Opens the connection lazily and reuses it while con is non-null. If the driver class is
	 * missing, that is only printed, and the getConnection failure that follows is logged and
	 * rethrown.
	 */
	private void buildConnection() throws Exception {
		if (con == null) {
			try {
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			try {
				con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ":" + port + "/PCWS40", user,
						passwd);
			} catch (Exception e) {
				LogUtils.e(TAG, e.toString());
				throw e;
			}
		}
	}

	/**
	 * Does nothing when no connection was opened; a close failure is printed and then rethrown to
	 * the caller.
	 */
	private void closeConnection() throws Exception {
		if (con != null)
			try {
				con.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
	}

	/**
	 * Store numbers shorter than three characters are padded with "0" by StringUtil.rightAdjust
	 * and written back into ePOSApplication.WBO_STORE_NUMBER, so the change lasts beyond this
	 * call. The ts parameter takes the current milliseconds, which makes each URL different.
	 */
	private String getURL(String url) {
		if(ePOSApplication.WBO_STORE_NUMBER.length()<3)
		ePOSApplication.WBO_STORE_NUMBER=StringUtil.rightAdjust(ePOSApplication.WBO_STORE_NUMBER, 3, "0");
		return "https://"+ePOSApplication.WBO_SITE_NAME+url+ePOSApplication.WBO_STORE_NUMBER+"&ts="+System.currentTimeMillis()+ePOSApplication.appendKey();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			File folder = new File(WORKING_FOLDER);
			if (!folder.exists()) {
				folder.mkdir();
			}
			String filename="data.zip";
			// reuse an already downloaded archive when present
			if(!(new File(WORKING_FOLDER + "/dldone.zip")).exists()){
			// The connection is used only to read the content length; the bytes themselves come
			// from a second stream opened by url.openStream.
			URL url = new URL(getURL(wbourl));
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setDefaultUseCaches(false);
			urlConnection.connect();
			int lenghtOfFile = urlConnection.getContentLength();
			InputStream input =url.openStream();
			File dir=new File(WORKING_FOLDER);
			if (!dir.exists()) {
				dir.mkdir();
			}
			FileOutputStream output = new FileOutputStream(WORKING_FOLDER + "/data.zip");
			byte data[] = new byte[1024];
			long total = 0;
			int count;
			int prePercent = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				int p = (int) (total) * 100 / lenghtOfFile;
				// Percent of the announced length read so far; after 51200 bytes of a 102400-byte
				// file, p is 50. onProgressUpdate adds each published value to the dialog.
				publishProgress(p);
				if (p % 10 == 0 && prePercent != p) {
					prePercent = p;
				}
				output.write(data, 0, count);
			}

			input.close();
			output.close();}else
				filename="dldone.zip";
			// A missing or zero-length archive, whether downloaded or reused, ends the task with
			// false.
			File file = new File(WORKING_FOLDER + "/"+filename);
			if (!file.exists()||file.length()==0) {
				return false;
			}
			// The archive is skipped by name, case-insensitively, so only it survives and
			// extraction starts from an empty folder.
			cleanDirectoryExceptDL(new File(WORKING_FOLDER),filename);
			// This check runs before any entry is written, so a rejected archive leaves nothing
			// extracted.
			if (!entriesStayInside(WORKING_FOLDER + "/" + filename, OUTPUT_FOLDER)) {
				LogUtils.e(TAG, "archive entry outside " + OUTPUT_FOLDER);
				return false;
			}
			 DecompressFast d = new DecompressFast(WORKING_FOLDER + "/"+filename, OUTPUT_FOLDER);
			 d.unzip();
			 File lastUpd=null;
			 // listFiles returns null if the out folder was not created. The loop then throws, and
			 // the catch turns that into false.
			 File[] fileList=new File(OUTPUT_FOLDER).listFiles();
			 for(int i=0;i<fileList.length;i++){
				 File f=fileList[i];
				 if(!f.getName().endsWith(".upd"))continue;
				 // Keeps the .upd file with the latest modification time; on equal times the one
				 // listed first is kept.
				 if(lastUpd==null){
					 lastUpd=f;
					 f.getAbsolutePath();
				 }else
					 if(f.lastModified()>lastUpd.lastModified()){
						 lastUpd=f;
						 f.getAbsolutePath();
					 }
			 }
 
		} catch (Exception e) {
			// Any failure, network, file or unzip, is logged and reported as false.
			LogUtils.e(TAG, e.toString());
			return false;
		}

		return true;
	}

 
	/**
	 * Each entry name is resolved against the output folder and canonicalised, so an entry such as
	 * "../data.zip" lands in the parent and fails. The separator added to the base stops a sibling
	 * such as "out2" from passing as a prefix match. The zip is closed in finally on every path.
	 */
	private static boolean entriesStayInside(String zipPath, String outputFolder) throws IOException {
		String base = new File(outputFolder).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String target = new File(outputFolder, entries.nextElement().getName()).getCanonicalPath();
				if (!target.equals(base) && !target.startsWith(basePrefix)) {
					return false;
				}
			}
		} finally {
			zip.close();
		}
		return true;
	}

	 /**
	  * Directories are removed recursively through FileUtils. A file that cannot be deleted raises
	  * FileNotFoundException if it was already absent, and IOException otherwise.
	  */
	 public static void forceDelete(File file) throws IOException {
	        if (file.isDirectory()) {
	            FileUtils.deleteDirectory(file);
	        } else {
	            boolean filePresent = file.exists();
	            if (!file.delete()) {
	                if (!filePresent){
	                    throw new FileNotFoundException("File does not exist: " + file);
	                }
	                String message =
	                    "Unable to delete file: " + file;
	                throw new IOException(message);
	            }
	        }
	    }
	 
 
	    /**
	     * Tries every entry even after a failure, then rethrows only the last IOException seen.
	     */
	    public static void cleanDirectoryExceptDL(File directory, String not) throws IOException {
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
	            	if(file.getName().equalsIgnoreCase(not))continue;
	                forceDelete(file);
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
		 // incrementProgress adds to the current value rather than setting it.
		 dialog.incrementProgress(values[0]);
	}

	@Override
	protected void onPreExecute() {
		ePOSApplication.isUpdating=true;
		// Runs on the UI thread, so getURL's store-number padding happens here before the download
		// starts. The dialog's maximum is tables.length, which is eight.
		dialog = new MaterialDialog.Builder(context).title("Syncing Data From " + getURL(wbourl)).content("")
				.theme(Theme.DARK).progress(false, tables.length).show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// ePOSApplication.isUpdating is cleared on both outcomes; WBOImportTask starts only after
		// a successful download.
		dialog.setContent("done");
		dialog.dismiss();
		if (result) {
			if(timestamp>0)
				SPIDUtils.getInstance().setIDForTag(IDType.MENU.getTag(), timestamp);
			new WBOImportTask(context).execute();
		} else {
			Toast.makeText(context, "Sync Table Failed", Toast.LENGTH_LONG).show();
		}
		ePOSApplication.isUpdating=false;
	}

 

	/**
	 * Builds the class name from the app package and the first table name; returns null when no
	 * such class exists.
	 */
	private Class getClassForTable(String tableName) {
		String entityName = Utils.getPackageName() + "." + getSingleTableName(tableName);
		Class entityClass = null;
		try {
			entityClass = Class.forName(entityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entityClass;
	}

	/**
	 * When the class lookup returns null, the resulting exception is caught and an empty array is
	 * returned.
	 */
	private Field[] getFieldInfo(String tableName) {
		Field fields[] = new Field[0];
		try {
			fields = getClassForTable(tableName).getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fields;
	}
 
}

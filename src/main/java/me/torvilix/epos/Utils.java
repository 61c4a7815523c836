/*
 * Gathers Android helpers. It converts dp to pixels and parses XML into a Response with one lazily
 * built, shared XmlMapper. It finds a JSON key at any depth and detects a root-capable device from
 * two fixed su paths. It restarts the app to LoginActivity in two ways. restart always goes
 * through an AlarmManager pending intent. restart2 uses the same route on non-root devices and,
 * when isRoot is true, issues activity-manager commands through a su shell.
 */
package me.torvilix.epos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.fasterxml.aalto.stax.InputFactoryImpl;
import com.fasterxml.aalto.stax.OutputFactoryImpl;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.torvilix.epos.data.Response;
import me.torvilix.epos.ui.activity.LoginActivity;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static  int screenWidth;
    private static int screenHeight;
    private static String TAG = "UTILS";
    /**
     * Scales by the system display density and truncates. At density 1.75, 10 dp becomes 17 (from
     * 17.5).
     */
    public static int dpToPx(int sizeInDp) {
            return (int) (sizeInDp * Resources.getSystem().getDisplayMetrics().density);
    }
    public static Context getApp() {
        return ePOSApplication.context;
    }
    private static XmlMapper xmlMapper;
    /**
     * Returns an empty Response when the mapper cannot be built or the XML fails to parse. A
     * mapper that failed to build stays null and is tried again on the next call.
     */
    public static Response getResponseFromXML(String xml) {
        Response r = new Response();
        if(xmlMapper == null) {
            try {
                 XmlFactory xmlFactory = new XmlFactory(new InputFactoryImpl(), new OutputFactoryImpl());
                JacksonXmlModule xmlModule = new JacksonXmlModule();
                // Without wrapper elements, lists bind from repeated sibling elements rather than
                // from an enclosing list element.
                xmlModule.setDefaultUseWrapper(false);
                 xmlMapper = new XmlMapper(xmlFactory, xmlModule);
            } catch ( Exception e){
                if(e.getMessage() != null){
                    LogUtils.e(TAG, e.getMessage());
                }
            }
        }
        if(xmlMapper != null){
            try {
                r = xmlMapper.readValue(xml, Response.class);
            } catch (Exception e) {

            }
        }
        return r;
    }

    /**
     * Searches keys case-insensitively and returns the value as a string. Nested objects are
     * searched depth-first, and "" means no match. Keys are visited in HashMap order, so when
     * several keys match, which value is returned is not fixed.
     */
    public static String recurseKeys(JSONObject jObj, String findKey)  throws JSONException {
        String finalValue = "";
        if (jObj == null) {
            return "";
        }

        Iterator<String> keyItr = jObj.keys();
        Map<String, String> map = new HashMap<>();

        while(keyItr.hasNext()) {
            String key = keyItr.next();
            // Every value is read with getString before searching, so a JSONException from any key
            // aborts the whole lookup.
            map.put(key, jObj.getString(key));
        }

        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = e.getKey();
            if (key.equalsIgnoreCase(findKey)) {
                return jObj.getString(key);
            }
            Object object = jObj.get(key);
            if (object instanceof JSONObject) {
                // A non-empty nested result is returned at once, so a later sibling cannot replace
                // it with "".
                String found = recurseKeys((JSONObject)object, findKey);
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        return finalValue;
    }

    public static String getPackageName() {
        return ePOSApplication.context.getPackageName();

    }

    /**
     * Reports root only when /system/bin/su or /system/xbin/su both exists and shows an executable
     * or setuid owner bit.
     */
    public static boolean isRoot() {
        File f = new File("/system/bin/su");
        if(f.exists() && isExecutable("/system/bin/su"))
            return true;
        else {
            File f1 = new File("/system/xbin/su");
            if(f1.exists() && isExecutable("/system/xbin/su"))
                return true;
            else
                return false;
        }
    }

    private static boolean isExecutable(String file) {
        boolean bret = false;
        Process p = null;

        try {
            // Reads the first line of "ls -l". Index 3 of a permission string such as "-rwsr-xr-x"
            // is the owner execute slot, here 's'. The finally block destroys the process even on
            // the early null return.
            p = Runtime.getRuntime().exec("ls -l " + file);
            String str = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            Log.i(TAG, str);

            if (null == str) {
                return false;
            }

            if (str.length() >= 4) {
                char flag = str.charAt(3);
                switch (flag) {
                    case 's':
                    case 'x':
                        bret = true;
                        break;
                    default:
                        bret = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != p) {
                p.destroy();
            }
        }

        return bret;
    }

    /**
     * Does nothing unless an activity is current. Request code 123456 with FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent of that code.
     */
    public static void restart() {
        try {
            if(ePOSApplication.currentActivity != null){
                Intent intent = new Intent(ePOSApplication.context, LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(ePOSApplication.currentActivity,
                        123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) ePOSApplication.context.getSystemService(Context.ALARM_SERVICE);
                // An RTC trigger time of 0 is already in the past, so the alarm fires as soon as
                // it is set. The process can then finish all activities of the task and exit.
                mgr.set(AlarmManager.RTC, 0, pendingIntent);
                ePOSApplication.currentActivity.finishAffinity();
                StatusBarUtil.setHideStatusBar(false);
                System.exit(0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The non-root path schedules the relaunch 100 ms ahead and, unlike restart, leaves the status
     * bar setting alone.
     */
    public static void restart2() {


        if(!isRoot()){
            try {
                if(ePOSApplication.currentActivity != null){
                    Intent intent = new Intent(ePOSApplication.context, LoginActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(ePOSApplication.currentActivity,
                            123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) ePOSApplication.context.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, pendingIntent);
                    ePOSApplication.currentActivity.finishAffinity();
                    System.exit(0);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            String packagename = getPackageName();
            try {

                Process proc = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(proc.getOutputStream());
                // Force-stop runs before start so LoginActivity launches in a fresh process. The
                // commands run in the su shell, not in this process, so they continue after the
                // app is stopped.
                os.writeBytes("am force-stop " + packagename + "\n");
                os.writeBytes("am start -n "+ packagename +"/me.torvilix.epos.ui.activity.LoginActivity\n");
                os.writeBytes("exit\n");
                os.flush();
                try {
                    // Waits for the shell to exit. The exit value is read but not used, and an
                    // interrupt is ignored.
                    proc.waitFor();
                    proc.exitValue();
                } catch (InterruptedException e) {


                }

            } catch (Exception e) {
                Log.e("HKHK", "a7 error "+e.getMessage());

            }
        }
    }

}

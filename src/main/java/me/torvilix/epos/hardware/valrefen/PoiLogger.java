/*
 * Sends every message from the Logger base class both to Android logcat under the FCCLOG tag and
 * to a file under /sdcard/fcclog/logs that is named by its creation time to the second. The
 * constructor fixes the path once. printLog then appends each entry to that file before it picks
 * the logcat call that matches the level.
 */
package me.torvilix.epos.hardware.valrefen;

import android.util.Log;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.torvilix.epos.utils.FileUtils;

public class PoiLogger extends Logger {

    private static String TAG = "FCCLOG";
    SimpleDateFormat QF =  new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    SimpleDateFormat DF =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String filename = "";
    File logfile = null;
    public PoiLogger(LogLevel minLevel) {
        super(minLevel);
        try {

            // Two loggers created within the same second get the same name, so both append to one
            // file.
            filename = "/sdcard/fcclog/logs/"+QF.format(new Date())+".log";
            FileUtils.createOrExistsFile(filename);
            logfile = new File(filename);
        } catch (Exception e) {
            // If this fails, logfile may stay null, and each later file write then fails inside
            // logResult's catch while logcat output goes on.
            Log.e("FCCFCC", "log error "+e.getMessage());
        }
    }

    @Override
    protected void printLog(LogLevel level, String text) {
        // The level name, such as WARN, becomes the TAG field of the file entry.
        this.logResult(level.name(), text);
        switch (level) {
            case VERBOSE:
                Log.v(TAG, text);
                break;

            case DEBUG:
                Log.d(TAG, text);
                break;

            case INFO:
                Log.i(TAG, text);
                break;

            case WARN:
                Log.w(TAG, text);
                break;

            case ERROR:
                Log.e(TAG, text);
                break;

            case ASSERT:
                Log.wtf(TAG, text);
                break;

            // Any level outside the six listed is written only to the file.
            default:
                break;
        }
    }

    private void logResult(String tag, String text) {
        try {
            // Append mode keeps earlier entries, and the stream is opened and closed for each
            // entry, which gives a blank line, then "TAG:level time", then the text.
            FileOutputStream f=new FileOutputStream(logfile,true);
            f.write(("\n"+"TAG:"+tag + " "+DF.format(new Date())+"\n"+text + "\n").getBytes());
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

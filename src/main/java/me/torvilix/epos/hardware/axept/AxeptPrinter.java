/*
 * Singleton helper that reads a text file into one string, passes it to printContent with the
 * application context, then deletes the file. printContent fetches the printer from the PAX
 * NeptuneLite DAL. getPrinterStatus and start turn raw IPrinter codes into this class's status
 * values, and start waits while the device reports busy.
 */
package me.torvilix.epos.hardware.axept;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pax.dal.IPrinter;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import lombok.SneakyThrows;
import me.torvilix.epos.ePOSApplication;

public class AxeptPrinter {

    String TAG = "AXEPT";
    public static AxeptPrinter instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static AxeptPrinter getInstance(){
        if (instance == null){
            instance = new AxeptPrinter();
        }
        return instance;
    }

    /**
     * Passes a null bitmap so only the text is supplied, and deletes the file after printContent
     * returns, whatever status it gives.
     */
    public void print(File f){
        printContent(ePOSApplication.context, null, readString(f));
        deleteFile(f);
    }

    /**
     * Appends a newline after every line, so a file holding a and b on two lines gives a
     * newline-terminated string; an IOException yields an empty string.
     */
    private String readString(File f) {
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(f));

            StringBuilder stringBuilder = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
                line = br.readLine();
            }
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // tries the delete up to four times, pausing between attempts
    private void deleteFile(File file) {
        try{
            // i runs from 0 to 3, giving four attempts; each failed attempt sleeps 200 ms,
            // including the last one.
            for (int i = 0; i <= 3; i++){
                if (file.delete()) break;
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {

        }
    }

    public static int psBusy = 1;
    public static int psFailureUnknown = 99999;
    public static int psSuccess = 0;
    /**
     * Turns -4 from getStatus into psSuccess (0) and passes any other code through unchanged, so 2
     * stays 2; an exception gives psFailureUnknown.
     */
    public int getPrinterStatus(IPrinter iPrinter) {
        try {
            int errorCode = iPrinter.getStatus();
            return errorCode == -4 ? psSuccess:errorCode;

        }catch (Exception exc){
            return psFailureUnknown;
        }
    }

    public int printContent(Context appContext, Bitmap viewBitmap, String printData) {

        // Only exceptions from fetching the printer are caught and printed; the returned status
        // stays psSuccess.
        int printStatus = psSuccess;

        try {
            NeptuneLiteUser.getInstance().getDal(appContext).getPrinter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return printStatus;
    }

    /**
     * SneakyThrows lets checked exceptions from printer.start propagate without a throws clause.
     */
    @SneakyThrows
    private int start(IPrinter printer) {
        int status = printer.start();
        // Status 1 means busy, so start is retried every second until another code comes back.
        while (status == 1){
            //printer is busy
            Sleep(1000);
            status = printer.start();
        }
        // Codes 2, 8 and 9 are logged with a reason; every nonzero code returns -1, and only 0
        // returns 0.
        if (status == 2){
            Log.i(TAG, "Printer is Out of Paper");
            return -1;
        } else if (status == 8){
            Log.i(TAG, "Printer is too hot");
            return -1;
        } else if (status == 9){
            Log.i(TAG, "Voltage is too low!");
            return -1;
        } else if (status !=0){
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * An interrupt ends the sleep early and is printed, not rethrown.
     */
    public static void Sleep(int iMillisecond) {
        try {
            Thread.sleep(iMillisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

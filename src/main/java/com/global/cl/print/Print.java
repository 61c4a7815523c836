/*
 * Wraps a native printer library behind calls that take and return maps keyed by PrintKey. Callers
 * register an IPrintCallback, call enable, then print; printLines, printImage, formFeed and
 * getStatus return the not-enabled map until enable has run. Each native call returns JSON text
 * that mapResult turns into ErrorCode, ErrorText and an optional Status. printLines prints on a
 * new thread and reports only through the callback, while printImage blocks the caller, notifies
 * the callback and returns the same result.
 */
package com.global.cl.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Print {
    static
    {
        // loads the native sdiadapter library
        System.loadLibrary("sdiadapter");
    }
    private static String LTAG = "CLVerifone";

    /**
     * Set only by registerCallback and may stay null, so each use is null-checked; the printLines
     * worker thread also reads it.
     */
    IPrintCallback printer_cb;
    /**
     * Gates all print and status calls; only enable sets it and nothing here clears it.
     */
    boolean enabled = false;

    /**
     * Each native call returns JSON text that mapResult parses; a result lacking ErrorCode or
     * ErrorText becomes the bad-parameter map.
     */
    private native String sdiPrintLines(String lines);

    private native String sdiPrintStatus();

    private native String sdiPrintImage(String path);

    private native String sdiPrintFormFeed();

    private Map<PrintKey, Object> OK() {
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.NONE);
        map.put(PrintKey.ErrorText, null);
        return map;
    }

    private Map<PrintKey, Object> badParameter() {
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.BAD_PARAMETER);
        map.put(PrintKey.ErrorText, "Bad parameter");
        return map;
    }

    /**
     * Uses the BAD_PARAMETER code too, so only ErrorText tells this apart from badParameter.
     */
    private Map<PrintKey, Object> notEnabled() {
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.BAD_PARAMETER);
        map.put(PrintKey.ErrorText, "Printer not enabled");
        return map;
    }

    /**
     * Decodes the JSON result of a native print call into a result map
     */
    private Map<PrintKey, Object> mapResult(String input) {
        // Any parse failure, such as text that is not JSON or lacks ErrorCode or ErrorText, is
        // caught and returned as the bad-parameter map.
        try {
            JSONObject json = new JSONObject(input);
            Map<PrintKey, Object> map = new HashMap<>();
            map.put(PrintKey.ErrorText, json.getString("ErrorText"));
            // Unlisted codes fall back to UNKNOWN_ERROR; for example
            // {"ErrorCode":"JAM","ErrorText":"x"} yields UNKNOWN_ERROR with ErrorText x.
            switch (json.getString("ErrorCode")) {
                case "NONE":
                    map.put(PrintKey.ErrorCode, PrintError.NONE);
                    break;
                case "BAD_PARAMETER":
                    map.put(PrintKey.ErrorCode, PrintError.BAD_PARAMETER);
                    break;
                case "OUT_OF_PAPER":
                    map.put(PrintKey.ErrorCode, PrintError.OUT_OF_PAPER);
                    break;
                case "OVERHEAT":
                    map.put(PrintKey.ErrorCode, PrintError.OVERHEAT);
                    break;
                case "UNKNOWN_ERROR":
                    map.put(PrintKey.ErrorCode, PrintError.UNKNOWN_ERROR);
                    break;
                case "OPERATION_NOT_SUPPORTED":
                    map.put(PrintKey.ErrorCode, PrintError.OPERATION_NOT_SUPPORTED);
                    break;
                case "HARDWARE_ERROR":
                    map.put(PrintKey.ErrorCode, PrintError.HARDWARE_ERROR);
                    break;
                case "BARCODE_ERROR":
                    map.put(PrintKey.ErrorCode, PrintError.BARCODE_ERROR);
                    break;
                default:
                    map.put(PrintKey.ErrorCode, PrintError.UNKNOWN_ERROR);
                    break;
            }
            // Status is optional and left out of the map when absent; any value besides OK,
            // PRINTING or OUT_OF_PAPER becomes ERROR, so DATA_READY and DISABLED never come from
            // here.
            if (json.has("Status")) {
                switch (json.getString("Status")) {
                    case "OK":
                        map.put(PrintKey.Status, PrintStatus.OK);
                        break;
                    case "PRINTING":
                        map.put(PrintKey.Status, PrintStatus.PRINTING);
                        break;
                    case "OUT_OF_PAPER":
                        map.put(PrintKey.Status, PrintStatus.OUT_OF_PAPER);
                        break;
                    default:
                        map.put(PrintKey.Status, PrintStatus.ERROR);
                        break;
                }

            }
            return map;
        }
        catch(Exception e) {
            return badParameter();
        }

    }

    public Map<PrintKey, Object> registerCallback(IPrintCallback cb) {
        // Replaces any earlier callback; passing null turns off all callback reports.
        printer_cb = cb;
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.NONE);
        map.put(PrintKey.ErrorText, null);
        return map;
    }

    /**
     * Ignores its input and changes no state; it always reports success with UTF-8 diacritic
     * support.
     */
    public Map<PrintKey, Object> initialize(Map<PrintKey, Object> input) {
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.NONE);
        map.put(PrintKey.ErrorText, null);
        map.put(PrintKey.DiacriticSupport, "utf-8");
        return map;
    }

    public Map<PrintKey, Object> enable(Map<PrintKey, Object> input) {
        enabled = true;
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ErrorCode, PrintError.NONE);
        map.put(PrintKey.ErrorText, null);
        return map;
    }

    public Map<PrintKey, Object> printLines(Map<PrintKey, Object> input) {
        if (!enabled) {
            return notEnabled();
        }
        try {
            // Lines must hold an ArrayList of PrintLine; a missing entry or wrong type throws and
            // ends in the catch as bad parameter, while an empty list still starts a job with
            // "[]".
            ArrayList<PrintLine> input_lines = (ArrayList<PrintLine>) input.get(PrintKey.Lines);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < input_lines.size(); i++) {
                PrintLine pl = input_lines.get(i);
                JSONObject lineJson = new JSONObject();
                lineJson.put("bold", pl.bold);
                lineJson.put("double_width", pl.dw);
                lineJson.put("double_height", pl.dh);
                lineJson.put("inverse", pl.inverse);
                // A null justification throws here and also yields bad parameter; a centered bold
                // line "Total" becomes an object with bold true, justification "center" and text
                // "Total".
                switch(pl.justification) {
                    case CENTER:
                        lineJson.put("justification", "center");
                        break;
                    case RIGHT:
                        lineJson.put("justification", "right");
                        break;
                    default:
                    case LEFT:
                        lineJson.put("justification", "left");
                        break;
                }
                lineJson.put("text", pl.text);
                arr.put(lineJson);
            }
            // Building the JSON before the thread starts means input errors reach the caller and
            // later edits to the PrintLine objects don't reach the job.
            String linesJson = arr.toString();

            // The returned OK only means the job was handed off; the printed outcome arrives
            // solely through onPrintComplete and is lost when no callback is registered.
            new Thread() {
                public void run() {
                    Map<PrintKey, Object> map = new HashMap<PrintKey, Object>();
                    map.put(PrintKey.Status, PrintStatus.DATA_READY);
                    if (printer_cb != null) {
                        printer_cb.onPrintStatusChanged(map);
                    }

                    String rsp = sdiPrintLines(linesJson);
                    Map<PrintKey, Object> result = mapResult(rsp);
                    if (printer_cb != null) {
                        printer_cb.onPrintComplete(result);
                    }
                }
            }.start();
            return OK();
        }
        catch(Exception e) {
            return badParameter();
        }
    }

    public Map<PrintKey, Object> printImage(Map<PrintKey, Object> input) {
        if (!enabled) {
            return notEnabled();
        }
        try {
            // DATA_READY is reported before Path is read, so a failing Path cast still produces
            // that status callback before bad parameter is returned.
            Map<PrintKey, Object> map = new HashMap<PrintKey, Object>();
            map.put(PrintKey.Status, PrintStatus.DATA_READY);
            if (printer_cb != null) {
                printer_cb.onPrintStatusChanged(map);
            }

            String data_path = (String)input.get(PrintKey.Path);
            String rsp = sdiPrintImage(data_path);
            Map<PrintKey, Object> result = mapResult(rsp);
            if (printer_cb != null) {
                printer_cb.onPrintComplete(result);
            }
            return result;
        }
        catch(Exception e) {
            return badParameter();
        }

    }

    public Map<PrintKey, Object> formFeed(Map<PrintKey, Object> input) {
        if (!enabled) {
            return notEnabled();
        }
        try {
            // Form feed sends nothing through the callback; its result comes only from the return
            // value.
            return mapResult(sdiPrintFormFeed());
        }
        catch(Exception e) {
            return badParameter();
        }
    }

    public Map<PrintKey, Object> getStatus(Map<PrintKey, Object> input) {
        if (!enabled) {
            return notEnabled();
        }
        // mapResult catches its own parse errors, so a malformed status reply comes back as the
        // bad-parameter map.
        return mapResult(sdiPrintStatus());
    }

}

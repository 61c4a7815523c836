/*
 * Links a terminal printer library to a WebView page and to Java callers, and reports print
 * results to both. The constructor initializes and enables the Print service and registers a
 * default callback, which maps each result to a numeric code, posts it to a named JavaScript
 * function and passes a re-parsed copy to an optional IPrintCallback. printLines parses a JSON
 * array on a worker thread and groups text entries into batches. For a Bitmap entry it swaps in a
 * temporary callback and waits on a lock for each completion before going on, then puts the
 * default callback back. printImage checks its image arguments and prints at once.
 */
package me.torvilix.epos.hardware.newcastles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.global.cl.print.IPrintCallback;
import com.global.cl.print.Print;
import com.global.cl.print.PrintError;
import com.global.cl.print.PrintKey;
import com.global.cl.print.PrintLine;
import com.global.cl.print.PrintStatus;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCSCLPrint {

    /**
     * Page that receives result codes through evaluateJavascript in setWebview.
     */
    WebView webView;
    private static final String MODULE_NAME = "Printer";
    private static final String TYPE_QR = "qrcode";
    private static final String TYPE_BARCODE = "barcode";
    /**
     * Numeric codes passed to the page's function: success, error, data ready, out of paper, and
     * operation not supported.
     */
    private final int RESULT_SUCCESS = 0;
    private final int RESULT_ERROR = 1;
    private final int RESULT_DATA_READY = 2;
    private final int RESULT_OUT_OF_PAPER = 3;
    private final int RESULT_OPERATION_NOT_SUPPORTED = 18;
    /**
     * Last code set by a print event; setWebview reads it later on the main thread, so a newer
     * event can replace it before the posted task runs.
     */
    private int resultCode;
    /**
     * Java listener given a converted copy of each completion or data-ready event; may be null.
     */
    private IPrintCallback printCallback;
    /**
     * Name of the page's JavaScript function; while it is null, setWebview's task does nothing.
     */
    private String callbackFunction;

    private final Print print;
    /**
     * Width in pixels of the white canvas each bitmap is centered on before printing.
     */
    private static final int CANVAS_LAYOUT_WIDTH = 400;
    private static final int BARCODE_WIDTH_HEIGHT = 200;
    /**
     * Default callback, registered in the constructor and restored after each bitmap in the print
     * thread.
     */
    private final IPrintCallback iPrintCallback = new IPrintCallback() {
        @Override
        public Map<PrintKey, Object> onPrintComplete(Map<PrintKey, Object> map) {
            // The error code is compared by name, so a missing key gives the string null and falls
            // through to RESULT_ERROR.
            String errorCode = String.valueOf(map.get(PrintKey.ErrorCode));
            if (errorCode.equals(PrintError.NONE.name())) {
                // Paper is fed only after a print with no error.
                print.formFeed(new HashMap<>());
                resultCode = RESULT_SUCCESS;
            } else if (errorCode.equals(PrintError.OUT_OF_PAPER.name())) {
                resultCode = RESULT_OUT_OF_PAPER;
            } else if (errorCode.equals(PrintError.OPERATION_NOT_SUPPORTED.name())) {
                resultCode = RESULT_OPERATION_NOT_SUPPORTED;
            }else {
                resultCode = RESULT_ERROR;
            }
            // The page is notified after every completion, whatever the code.
            setWebview();
            if (printCallback != null) {
                // The listener gets a copy whose keys and error code were re-parsed by
                // convertToMap.
                printCallback.onPrintComplete(convertToMap(map));
            }
            return new HashMap<>();
        }

        @Override
        public Map<PrintKey, Object> onPrintStatusChanged(Map<PrintKey, Object> map) {

            // Only DATA_READY is forwarded; other status changes leave resultCode as it was and
            // notify no one.
            String status = String.valueOf(map.get(PrintKey.Status));
            if(status.equals(PrintStatus.DATA_READY.name())) {
                resultCode = RESULT_DATA_READY;
                setWebview();
                if (printCallback != null) {
                    printCallback.onPrintStatusChanged(convertToMap(map));
                }
            }
            return new HashMap<>();
        }
    };
    /**
     * Initializes and enables the printer, then registers the default callback so results from the
     * first print are handled.
     */
    public NCSCLPrint(Context context){
        this.print = new Print();
        print.initialize(new HashMap<>());
        print.enable(null);
        print.registerCallback(iPrintCallback);
    }
    /**
     * Posts to the main looper because WebView calls must run on the UI thread; a function named
     * onPrint would be called as onPrint(3) after running out of paper.
     */
    private void setWebview(){

        new Handler (Looper.getMainLooper()).post(new Runnable () {
            @SuppressLint("NewApi")
            @Override
            public void run () {
                if (callbackFunction != null)
                    webView.evaluateJavascript("javascript: "+callbackFunction+"("+resultCode+")", null);
            }
        });

    }
    /**
     * Called from the page's JavaScript to name the function that receives result codes; a later
     * call replaces the earlier name.
     */
    @JavascriptInterface
    public void registerCallback(final String callbackFunction) {
        this.callbackFunction = callbackFunction;
    }

    /**
     * Java-side overload; only one listener is kept, so a new one replaces the old one.
     */
    public void registerCallback(final IPrintCallback printCallback) {
        this.printCallback = printCallback;
    }


    /**
     * Reads the status afresh on each call and returns true only when its name equals
     * OUT_OF_PAPER.
     */
    @JavascriptInterface
    public boolean isOutOfPaper() {

        Map<PrintKey, Object> parameters = new HashMap<PrintKey, Object>();
        Object o = String.valueOf(print.getStatus(parameters).get(PrintKey.Status));

        return o.equals(PrintStatus.OUT_OF_PAPER.name());
    }


    /**
     * Prints with a paperCut of 0, so BufferLine is not set for this job.
     */
    @JavascriptInterface
    public void printLines(final String lines) throws JSONException {
        printLines(lines, 0);
    }

    /**
     * Returns at once while printing goes on in a worker thread; if enabling the printer reports
     * any error code, the job is dropped and no callback fires.
     */
    @JavascriptInterface
    public void printLines(final String lines, final int paperCut) throws JSONException {
        Map<PrintKey, Object> parameters = new HashMap<PrintKey, Object>();
        Map rs  = print.enable(null);
        Object resultCode = rs.get(PrintKey.ErrorCode);
        if(resultCode == PrintError.NONE) {
            parameters.put(PrintKey.IsByLine, false);
            // Malformed JSON throws JSONException here, on the caller's thread, before any worker
            // starts.
            startPrintThread(parameters, new JSONArray(lines), paperCut);
        }
    }

    /**
     * Walks the array in order and queues text lines. A Bitmap entry first prints the queued lines
     * without a paper cut, then prints the image, waiting for each completion before continuing.
     * Lines left at the end are printed with the given paperCut.
     */
    private void startPrintThread(final Map<PrintKey, Object> parameters, final JSONArray array, final int paperCut){
        // Shared by the worker and the temporary callback; the one-element array lets the
        // anonymous classes change the flag.
        final Object lock = new Object();
        // Set under the lock when a print completes, so a completion before the wait is not lost.
        final boolean[] printed = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PrintLine> list = new ArrayList<PrintLine>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Object parsedObj = convertJsonToObject(object);
                        if (parsedObj instanceof Bitmap) {
                            // Result of starting the queued lines or the image; a non-NONE
                            // ErrorCode means the job failed before printing began.
                            Map callback = null;

                            // The temporary callback only wakes the waiting worker on completion,
                            // so the page hears nothing for these steps; status changes still
                            // reach the default callback.
                            print.registerCallback(new IPrintCallback() {
                                @Override
                                public Map<PrintKey, Object> onPrintComplete(Map<PrintKey, Object> parameters) {
                                    synchronized (lock) {
                                        printed[0] = true;
                                        lock.notify();
                                    }
                                    return new HashMap<>();
                                }

                                @Override
                                public Map<PrintKey, Object> onPrintStatusChanged(Map<PrintKey, Object> parameters) {
                                    iPrintCallback.onPrintStatusChanged(parameters);
                                    return new HashMap<>();
                                }
                            });

                            Bitmap bitmap = (Bitmap) parsedObj;

                            // Queued lines go first, without a paper cut; the bitmap itself prints
                            // after they complete.
                            if (list.size() > 0) {
                                callback = printLines(parameters, list, 0);

                            } else {
                                callback = print.printImage(getBitmapParam(bitmap));

                            }
                            // An immediate failure goes to the default callback and ends the job,
                            // which puts the default callback back first.
                            if (callback.get(PrintKey.ErrorCode) != PrintError.NONE && iPrintCallback != null) {
                                print.registerCallback(iPrintCallback);
                                iPrintCallback.onPrintComplete(callback);
                                break;
                            }
                            //WAIT FOR CALLBACK BEFORE PROCESSING NEXT ARRAY
                            synchronized (lock) {
                                // A completion that came before this wait has already set the flag.
                                while (!printed[0]) lock.wait();
                                // Cleared so the next wait needs a new completion.
                                printed[0] = false;
                            }
                            if (list.size() > 0) {
                                // The image is started while the lock is held, so its completion
                                // callback can set the flag only once this thread waits and
                                // releases the lock.
                                synchronized (lock) {
                                    // lines before the bitmap are printed; now print the bitmap itself
                                    callback = print.printImage(getBitmapParam(bitmap));
                                    list.clear();
                                    // An immediate failure of the image ends the job as above.
                                    if (callback.get(PrintKey.ErrorCode) != PrintError.NONE) {
                                        print.registerCallback(iPrintCallback);
                                        iPrintCallback.onPrintComplete(callback);
                                        break;
                                    }
                                    while (!printed[0]) lock.wait();
                                    printed[0] = false;
                                }
                            }
                            // Puts the default callback back once the bitmap has printed, before
                            // the next entry is read.
                            print.registerCallback(iPrintCallback);
                        } else {
                            // Anything that is not a Bitmap is treated as a PrintLine and queued,
                            // not printed yet.
                            PrintLine createdLine = (PrintLine) parsedObj;
                            list.add(createdLine);
                        }
                    }
                    // The last batch carries the paperCut value; nothing waits here, so after a
                    // successful start the default callback handles the completion.
                    if (list.size() > 0) {
                        Map callback = printLines(parameters, list, paperCut);
                        if (callback.get(PrintKey.ErrorCode) != PrintError.NONE) {
                            if(iPrintCallback != null) {
                                iPrintCallback.onPrintComplete(callback);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including a JSON error or an interrupted wait, is only logged,
                    // and no result code reaches the page.
                    Log.e("NCS", "print error "+ ex.getMessage());
                }
            }
        });
        thread.start();
    }
    /**
     * Writes into the caller's map, so calls that share a map reuse it: CharsPerLine is fixed at
     * 100, IsByLine becomes true, and BufferLine is set only when paperCut is positive, otherwise
     * keeping any earlier value.
     */
    public  Map<PrintKey, Object> printLines(Map<PrintKey, Object> parameters, List<PrintLine> argList, int paperCut) {
        parameters.put(PrintKey.Lines, argList);
        parameters.put(PrintKey.CharsPerLine, 100);
        parameters.put(PrintKey.IsByLine, true);
        if (paperCut > 0) {
            parameters.put(PrintKey.BufferLine, paperCut);
        }
        return print.printLines(parameters);
    }

    /**
     * Centers the bitmap on a white canvas 400 pixels wide and as tall as the source, then encodes
     * it as PNG and Base64; a 300-pixel-wide image gets 50 pixels of margin on each side, and one
     * wider than 400 gets a negative offset and is cropped evenly.
     */
    public Map<PrintKey, Object> getBitmapParam(Bitmap bitmap) {
        Bitmap exportedBitmap = Bitmap.createBitmap(CANVAS_LAYOUT_WIDTH, bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(exportedBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, (exportedBitmap.getWidth() - bitmap.getWidth()) / 2.0F, (exportedBitmap.getHeight() - bitmap.getHeight()) / 2.0F, null);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG ignores the quality value, so the encoding is lossless.
        exportedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        Map<PrintKey, Object> map = new HashMap<>();
        map.put(PrintKey.ImageData, base64);
        return map;
    }

    /**
     * Turns one JSON entry into a PrintLine; every branch returns a PrintLine.
     */
    private Object convertJsonToObject(JSONObject object) {
        // optString returns an empty string for a missing key, so an entry counts as a barcode
        // only when both keys hold text.
        String barcode = object.optString("barcodeType");
        String barcodeData = object.optString("data");
        object.optInt("width", BARCODE_WIDTH_HEIGHT);
        object.optInt("height", BARCODE_WIDTH_HEIGHT);
        if(!barcodeData.isEmpty() && !barcode.isEmpty()) {
            // barcode and QR code printing is not implemented; an empty line is printed instead
            return new PrintLine();
        } else {
            // A missing text becomes an empty string and each flag defaults to false; fontSize
            // defaults to 24 and characterLimit to 32.
            PrintLine line = new PrintLine();
            line.setText(object.optString("text"));
            line.setDh(object.optBoolean("dh"));
            line.setDw(object.optBoolean("dw"));
            line.setBold(object.optBoolean("bold"));
            line.setInverse(object.optBoolean("inverse"));
            line.setFontSize(object.optInt("fontSize", 24));
            line.setCharacterLimit(object.optInt("characterLimit", 32));
            return line;

        }
    }

    /**
     * Returns false when the status is absent, which String.valueOf turns into the string null, or
     * when it equals ERROR; any other status, out of paper included, counts as available.
     */
    @JavascriptInterface
    public boolean isPrinterIsAvailable() {
        Map<PrintKey, Object> parameters = new HashMap<PrintKey, Object>();
        String status = String.valueOf(print.getStatus(parameters).get(PrintKey.Status));
        return !status.contentEquals("null") ? !status.equals(PrintStatus.ERROR.name()) : false;
    }

    @JavascriptInterface
    public String printImage(final String data) {
       Gson gson = new Gson();
        // The page's JSON object is read into a map by key name, which the map form below checks
        // and turns into print keys; it also turns underscores into spaces, for example "OUT OF
        // PAPER".
        return printImage((Map<String, Object>) gson.fromJson(data, Map.class));
    }

    /**
     * When both Path and ImageData keys are present, the call is rejected if both are empty or
     * both are filled, and a key present alone must be non-empty. A map with neither key passes
     * and is sent with two null values. A value that is not a string throws ClassCastException at
     * the casts. The result is a message starting with BAD PARAMETER, or the library's error name
     * with underscores turned to spaces.
     */
    public String printImage(Map<String, Object> data) {
        Map<PrintKey, Object> parameters = new HashMap<PrintKey, Object>();
        String base64 = (String) data.get(PrintKey.ImageData.name());
        String imgPath = (String) data.get(PrintKey.Path.name());
        if (data.containsKey(PrintKey.Path.name()) && data.containsKey(PrintKey.ImageData.name())) {
            if ((base64 == null || base64.length() == 0) && (imgPath == null || imgPath.length() == 0)) {
                return (PrintError.BAD_PARAMETER.name().replace("_", " ") + " printImage called with no base64 string image or path string");
            } else if (base64 != null && !base64.isEmpty() && imgPath != null && !imgPath.isEmpty()) {
                return (PrintError.BAD_PARAMETER.name().replace("_", " ") + " printImage called with path and image data string is not allowed.");
            }
        } else if (data.containsKey(PrintKey.Path.name())) {
            if (imgPath == null || imgPath.length() == 0) {
                return (PrintError.BAD_PARAMETER.name().replace("_", " ") + " printImage called with no path string file location");
            }
        } else if (data.containsKey(PrintKey.ImageData.name())) {
            if (base64 == null || base64.length() == 0) {
                return (PrintError.BAD_PARAMETER.name().replace("_", " ") + " printImage called with no base64 image string");
            }
        }
        parameters.put(PrintKey.Path, data.get(PrintKey.Path.name()));
        parameters.put(PrintKey.ImageData, data.get(PrintKey.ImageData.name()));
        // No callback swap or wait happens here; the returned code is the immediate result, and
        // the completion goes to the callback registered at the time.
        Object resultCode = print.printImage(parameters).get(PrintKey.ErrorCode);
        return String.valueOf(resultCode).replace("_", " ");
    }

    /**
     * Copies the event map, rebuilding each key by name and parsing the ErrorCode value into a
     * PrintError; an entry that fails to parse is logged and left out, so the listener can get a
     * map without ErrorCode.
     */
    private Map<PrintKey, Object> convertToMap(Map<PrintKey, Object> parms){
        Map<PrintKey, Object> parameters = new HashMap<PrintKey, Object>();
        for (Map.Entry<PrintKey, Object> entry : parms.entrySet()) {
            try {
                PrintKey key = entry.getKey();
                Object value = entry.getValue();
                PrintKey k = PrintKey.valueOf(String.valueOf(key));

                if (key == PrintKey.ErrorCode) {
                    try {
                        PrintError v = PrintError.valueOf(String.valueOf(value));
                        parameters.put(k, v);
                    } catch (Exception enumParseException) {
                        Log.e(MODULE_NAME, "convertToMap-Exception: ", enumParseException);
                    }
                } else {
                    parameters.put(k, value);
                }
            } catch (Exception enumParseException) {
                Log.e(MODULE_NAME, "convertToMap-Exception: ", enumParseException);
            }
        }
        return  parameters;
    }


    /**
     * Returns the module name, Printer.
     */
    public String getName() {
        return MODULE_NAME;
    }
}

/*
 * Supplies the shared base of every sign handler. buildRequest fills an FtSaleRequest with the
 * cashbox, terminal and POS system ids, a UTC timestamp and empty charge and pay item lists, and
 * subclasses then add their receipt case and items. getFtState pulls the ftState value out of a
 * JSON response and returns it as hex. getMode and handleResponse are left to each subclass.
 */
package me.torvilix.epos.connect.fiskaltrust.it.handler;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.torvilix.epos.Utils;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleRequest;
import me.torvilix.epos.connect.fiskaltrust.it.SignConfig;
import me.torvilix.epos.data.JobQueue;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;

import org.json.JSONObject;

public abstract class AbstractSignHandler implements SignHandler {

    /**
     * The pattern writes a literal 'Z', and the formatter is set to UTC so the value matches it.
     * SimpleDateFormat is not thread-safe, and this instance is shared
     * per handler.
     */
    public DateFormat FDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    {
        FDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public FtSaleRequest buildRequest(Order order) {
        FtSaleRequest request = new FtSaleRequest();
        request.ftCashBoxID = SignConfig.FT_CASHBOX_ID;
        request.cbTerminalID = ePOSApplication.termID+"";
        request.ftPosSystemId = SignConfig.FT_POS_SYSTEM_ID;
        request.cbReceiptMoment = "{{current_moment}}";
        // Overwrites the placeholder set on the line above, so the moment sent is the current time
        // formatted by FDF in UTC.
        request.cbReceiptMoment = FDF.format(new Date());
        // Empty, mutable lists let subclasses add items straight away without null checks.
        request.cbChargeItems = new ArrayList<>();
        request.cbPayItems = new ArrayList<>();
        return request;
    }

    public String getFtState(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // ftState may sit anywhere in the JSON tree. It is parsed as a decimal long and
            // returned as lowercase hex, so 255 gives "ff".
            String ftState = Utils.recurseKeys(obj, "ftState");
            String hexState = Long.toHexString(new Long(ftState));
            Log.e("FTRUST", "ftsate is "+hexState);
            return hexState;
        }catch (Exception e) {

        }
        // Any exception, such as bad JSON or a non-numeric ftState, ends here with an empty
        // string.
        return "";
    }

    @Override
    public abstract int getMode();
    @Override
    public abstract int handleResponse(JobQueue req);


}

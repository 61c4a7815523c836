/*
 * Builds a refund request: the outer object holds the command name, terminal id and request id,
 * and the formatted amount and order number sit under data.transaction. The data field stays null
 * until buildData runs.
 */
package me.torvilix.epos.hardware.newcastles;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.ePOSApplication;

public class CmdRefund {
    /*
{
"command": "Refund",
"EcrId": "120001",
"requestId": "b4c72632-8422-x92eb2-e8a54efbb977",
"data": {
	"transaction": {
	"totalAmount": "0.10",
	"invoiceNbr": "R123456"
	}
}
}*/

    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00", new DecimalFormatSymbols(Locale.US));
    public Data data;
    public String message = "MSG";

    static class Transaction {
        public String totalAmount;
        public String invoiceNbr;
    }

    static class Data2 {
        public Transaction transaction;
    }

    static class Data {
        public String EcrId;
        public String command;
        /**
         * Serialized under the key data, as in the sample above.
         */
        @JSONField(name = "data")
        public Data2 data;
        public String requestId;
    }

    public void buildData(double amount, long orderNumber) {
        Transaction trans = new Transaction();
        // The shared format uses US symbols, so a value of -1.5 from BeeScale.getValue prints as
        // -1.50 with a dot as separator, whatever the device locale.
        trans.totalAmount = DF.format(BeeScale.getValue(amount));
        trans.invoiceNbr = orderNumber + "";
        data = new Data();
        data.command = "Refund";
        data.EcrId = ePOSApplication.termID + "";
        data.requestId = NCSUtils.getReqID();
        data.data = new Data2();
        data.data.transaction = trans;
    }

}

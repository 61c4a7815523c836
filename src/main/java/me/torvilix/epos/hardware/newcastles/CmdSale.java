/*
 * Builds a sale request: the outer object holds the command name, terminal id and request id, and
 * the formatted base amount and order number sit under data.transaction. The data field stays null
 * until buildData runs.
 */
package me.torvilix.epos.hardware.newcastles;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.ePOSApplication;

public class CmdSale {
    /*
{
"command": "Sale",
"EcrId": "120001",
"requestId": "65ff8b87-3640-4327-8a9e-ede2b19a9202",
"data": {
	"transaction": {
	"baseAmount": "1.10",
	"invoiceNbr": "S123461"
	}
}
}*/

    public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00", new DecimalFormatSymbols(Locale.US));
    public Data data;
    public String message = "MSG";

    static class Transaction {
        public String baseAmount;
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
        // The shared format uses US symbols, so a value of 0.1 from BeeScale.getValue prints as
        // 0.10 with a dot as separator, whatever the device locale.
        trans.baseAmount = DF.format(BeeScale.getValue(amount));
        trans.invoiceNbr = orderNumber + "";
        data = new Data();
        data.command = "Sale";
        data.EcrId = ePOSApplication.termID + "";
        data.requestId = NCSUtils.getReqID();
        data.data = new Data2();
        data.data.transaction = trans;
    }

}

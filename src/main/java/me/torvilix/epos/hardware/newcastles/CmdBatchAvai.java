package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class CmdBatchAvai {

    public String message = "MSG";

    public Data data;

    static class Data{
        public String EcrId;
        public String command;
        public String requestId;
    }

    /**
     * The amount is not used; the request carries only the command and ids.
     */
    public void buildData(double amount) {
        // The object built here is kept on the instance as its payload once this returns.
        data = new Data();
        data.command = "AvailableBatches";
        data.EcrId = ePOSApplication.termID +"";
        // The request id here comes from the REQID sequence, not from NCSUtils as in the other
        // commands.
        data.requestId = SPIDUtils.getInstance().nextIDForTag(IDType.REQID)+"";
    }


}

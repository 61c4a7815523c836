package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.ePOSApplication;

public class CmdBatchDetail {

    public String message = "MSG";

    public Data data;

    static class Data{
        public String EcrId;
        public String command;
        public String requestId;
    }

    public void buildData(double amount) {
        // Data is stored on the command, and the amount argument is not read.
        data = new Data();
        data.command = "GetBatchDetails";
        data.EcrId = ePOSApplication.termID +"";
        data.requestId = NCSUtils.getReqID();
    }


}

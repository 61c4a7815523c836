package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.ePOSApplication;

public class CmdBatchDetail {

    public String message = "MSG";

    static class Data{
        public String EcrId;
        public String command;
        public String requestId;
    }

    public void buildData(double amount) {
        // Data is local and is dropped on return, and the amount argument is not read.
        Data data = new Data();
        data.command = "GetBatchDetails";
        data.EcrId = ePOSApplication.termID +"";
        data.requestId = NCSUtils.getReqID();
    }


}

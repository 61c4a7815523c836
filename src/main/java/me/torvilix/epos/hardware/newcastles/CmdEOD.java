package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.ePOSApplication;

public class CmdEOD {

    /*
    This command allows to perform an End-Of-Day process
    {
        "command": "EODProcessing",
            "EcrId": "120001",
            "requestId": "f9029768-d639-4c62-ad4a-2c817e9d5dd1"
    }
    */

    public Data data;
    public String message = "MSG";

    static class Data{
        public String EcrId;
        public String command;
        public String requestId;
    }

    /**
     * Fills the public data field with an end-of-day request, using a fresh request id on each
     * call.
     */
    public void buildData(){
        // A new Data is made on each call, so a second call replaces rather than updates the
        // payload.
        data = new Data();
        data.command = "EODProcessing";
        data.EcrId = ePOSApplication.termID +"";
        data.requestId = NCSUtils.getReqID();
    }

}

/*
 * Builds a batch command payload whose command name is picked from a short code, stamped with the
 * terminal id and a request id.
 */
package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.ePOSApplication;

public class CmdBatch {

    public String message = "MSG";
    public Data data;


    static class Data{
        public String EcrId;
        public String command;
        public String requestId;
    }

    /**
     * READY and BD both ask for the available batches and TX for batch details; any other code,
     * even an empty one, asks for the report, and a null code throws.
     */
    public void buildData(String s) {
        data = new Data();
        if(s.equalsIgnoreCase("READY")){
            data.command = "AvailableBatches";
        }else if(s.equalsIgnoreCase("BD")) {
            data.command = "AvailableBatches";
        }else if(s.equalsIgnoreCase("TX")){
            data.command = "GetBatchDetails";
        }else{
            data.command = "GetBatchReport";
        }
        data.EcrId = ePOSApplication.termID +"";
        data.requestId = NCSUtils.getReqID();
    }


}

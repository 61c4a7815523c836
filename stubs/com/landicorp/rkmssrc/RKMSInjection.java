package com.landicorp.rkmssrc;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Landi remote key injection tool (reader vendor SDK, not served): sends the trigger data to the reader
// through the first commit's DataTransfer and reports its return code.
public class RKMSInjection {
    private static final int TIMEOUT_MS = 30000;

    /** The hex trigger data is sent as one message; the answer's first byte is the reader's result. */
    public byte InjectionJob(CommunicationManagerBase manager, String triggerHex, String keyFilePath) {
        DataTransfer transfer = new DataTransfer();
        transfer.mManager = manager;
        byte[] data = new byte[triggerHex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(triggerHex.substring(2 * i, 2 * i + 2), 16);
        }
        List<Byte> answer = new ArrayList<>();
        byte rc = transfer.SentRecvMSG(data, data.length, TIMEOUT_MS, answer);
        if (rc != ReturnCode.EM_RETURN_SUCCESS) {
            return rc;
        }
        return answer.isEmpty() ? ReturnCode.EM_RETURN_ERROR : answer.get(0);
    }
}

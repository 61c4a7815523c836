package com.landicorp.download;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;

// Stand-in for the Landi firmware download tool (reader vendor SDK, not served): sends a file over an open link.
public class download {
    private volatile boolean cancelled;

    public void downLoad(CommunicationManagerBase manager, String filePath, DownloadCallback callback, boolean userMode) {
        cancelled = false;
        manager.downLoad(filePath, callback);
    }

    public void cancelDownload() {
        cancelled = true;
    }
}

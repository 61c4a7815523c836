package com.landicorp.emv.comm.api;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the progress of a firmware download.
public interface DownloadCallback {
    void onDownloadComplete();

    void onDownloadError(int code);

    void onDownloadProgress(int current, int total);
}

package com.valnetia.roamreaderunifiedapi.callback;


// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ReleaseHandler, with the members the project calls.
public interface ReleaseHandler {
    void done();
}

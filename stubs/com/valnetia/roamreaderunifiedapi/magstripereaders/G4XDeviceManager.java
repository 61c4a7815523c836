package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;

import java.util.HashMap;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the G4x swiper's manager; the project only uses
// its swipe callback, which takes the decoded track fields.
public class G4XDeviceManager {
    public interface BbposCommandCallback extends CommandCallback {
        void onSuccess(Command command, HashMap<String, String> decodeData);
    }
}

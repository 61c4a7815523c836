package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): a reader's display, as the project's managers
// implement it.
public interface DisplayControl {
    void changeBackgroundImage(String fileName, DeviceResponseHandler handler);

    void clearDisplay(DeviceResponseHandler handler);

    void enableBackLight(boolean enable, DeviceResponseHandler handler);

    void returnToHomeScreen(DeviceResponseHandler handler);

    void showMenuOptions(String title, List<String> rows, DisplayTextCharset charset, DeviceResponseHandler handler);

    void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler);
}

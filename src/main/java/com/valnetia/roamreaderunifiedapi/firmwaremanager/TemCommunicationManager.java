/*
 * A single shared manager runs a firmware-manager adapter's calls off the caller's thread and
 * hands each resulting parameter map to a response handler. getInstance must be called first,
 * because it installs the adapter that every later call uses. Initialization goes through the
 * shared Runner. Polling, status reporting and firmware update each submit one fixed command to
 * the adapter through AsyncTask.
 */
package com.valnetia.roamreaderunifiedapi.firmwaremanager;

import android.os.AsyncTask;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

public class TemCommunicationManager {

    private static TemCommunicationManager instance;

    /**
     * Creates the single instance lazily and replaces its adapter on every call, so all holders of
     * the instance switch to the most recently passed adapter.
     */
    public static TemCommunicationManager getInstance(TemAdapterInterface templateAdapter) {
        if (instance == null) {
            instance = new TemCommunicationManager();
        }
        instance.setAdapter(templateAdapter);
        return instance;
    }

    private TemAdapterInterface adapter;

    public void initialize(final DeviceResponseHandler responseHandler) {

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                responseHandler.onResponse(adapter.initialize());
            }
        });

    }

    public void pollForUpdates(final DeviceResponseHandler responseHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                responseHandler.onResponse(adapter.execute(Command.EstateManagerPollForUpdate));
            }
        });
    }

    public void reportFirmwareStatus(final DeviceResponseHandler responseHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                responseHandler.onResponse(adapter.execute(Command.EstateManagerReportFirmwareStatus));
            }
        });
    }

    public void updateFirmware(final DeviceResponseHandler responseHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                responseHandler.onResponse(adapter.execute(Command.EstateManagerUpdateFirmware));
            }
        });
    }

    private void setAdapter(TemAdapterInterface adapter) {
        this.adapter = adapter;
    }

}

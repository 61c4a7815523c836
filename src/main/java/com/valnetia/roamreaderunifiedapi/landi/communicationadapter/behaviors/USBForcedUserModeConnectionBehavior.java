/*
 * Connects in three chained stages, each started from the previous stage's callback. It opens a
 * USB HID link through USBHIDConnectionBehavior with BootOpenCallback. On open success it sends
 * the boot command with a 10000 ms timeout. Once the command is sent it closes the HID link with
 * HidCloseCallback, whose onClose opens a USB TLV link through USBTLVConnectionBehavior and
 * reports to the caller's callback. The adapter and both callback fields are overwritten by each
 * connect, so one instance follows only the most recent connection chain.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class USBForcedUserModeConnectionBehavior implements ConnectionBehavior {
    private static final String logTag = "USBForcedUserModeConnectionBehavior";

    /**
     * Set by connect and read later by sendBootCommand2 and HidCloseCallback, so connect must run
     * before either of them.
     */
    private CommunicationAdapterInterface adapter;

    private ConnectionBehavior hidBehavior = new USBHIDConnectionBehavior();
    private ConnectionBehavior tlvBehavior = new USBTLVConnectionBehavior();
    private BootOpenCallback bootCallback;
    private HidCloseCallback hidCloseCallback;

    @Override
    public void connect(CommunicationAdapterInterface dev, DeviceConnectionInfo info, ConnectionCallback callback) {
        adapter = dev;

        // Both wrappers hold the same caller callback, so whichever stage ends the chain reports
        // to it.
        bootCallback = new BootOpenCallback(callback);
        hidCloseCallback = new HidCloseCallback(info, callback);

        LogUtils.write(logTag, "Opening USB_HID connection");
        // The wrapper is passed instead of the caller's callback, so HID open success starts the
        // boot step rather than telling the caller it is connected.
        hidBehavior.connect(dev, info, bootCallback);
    }

    private void sendBootCommand2() {
        LogUtils.write(logTag, "Sending boot command");

        // Only onCommandSent moves the chain forward; an error or timeout closes the HID link and
        // reports an open error to the caller, and success is ignored.
        adapter.execute(Command.InternalUseOnly_BootCommand, LandiCommandHelper.getBootCommand(), 10000, new CommandCallback() {
            @Override
            public void onProgress(Command command, ProgressMessage progressMessage, String message) {}
            @Override
            public void onSuspended(Command command) {}
            @Override
            public void onError(Command command, ErrorCode errorCode, String message, byte[] dataInError) {
                LogUtils.write(logTag, "sendBootCommand()::onError::Closing USB_HID connection");
                // Closing with no callback means this close does not reach HidCloseCallback, so
                // the TLV open is not started on this path.
                adapter.close(null, null);
                bootCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
            @Override
            public void onCommandTimeout(Command command, String message) {
                LogUtils.write(logTag, "sendBootCommand()::onCommandTimeout::Closing USB_HID connection");
                adapter.close(null, null);
                bootCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
            @Override
            public void onSuccess(Command command, byte[] responseData) {}

            @Override
            public void onCommandSent(Command command, String message) {
                LogUtils.write(logTag, "sendBootCommand()::onCommandSent::Closing USB_HID connection");
                // Passing hidCloseCallback here is what makes the TLV open wait until the HID
                // close has completed.
                adapter.close(null, hidCloseCallback);
            }
        });
    }

    /**
     * Intercepts the HID open result. Success continues the chain with the boot command. Open
     * errors and close notices pass straight to the caller, and the boot-command failures are also
     * reported through this callback.
     */
    private class BootOpenCallback implements ConnectionCallback {
        private ConnectionCallback delegate;

        public BootOpenCallback(ConnectionCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onOpenSuccess() {
            sendBootCommand2();
        }
        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            delegate.onOpenError(deviceStatus);
        }
        @Override
        public void onClose(String message) {
            delegate.onClose(message);
        }
    }

    /**
     * Only onClose does work: it starts the final stage. Open events reaching this callback are
     * just logged.
     */
    private class HidCloseCallback implements ConnectionCallback {
        private DeviceConnectionInfo info;
        private ConnectionCallback callback;

        public HidCloseCallback(DeviceConnectionInfo info, ConnectionCallback tlvOpenCallback) {
            this.info = info;
            this.callback = tlvOpenCallback;
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(logTag, "UsbHidCloseConnectionCallback::onOpenSuccess");
        }
        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            LogUtils.write(logTag, "UsbHidCloseConnectionCallback::onOpenError");
        }
        @Override
        public void onClose(String message) {
            LogUtils.write(logTag, "UsbHidCloseConnectionCallback::onClose::Opening USB_TLV Connection");
            // The TLV behavior sets channel 3 on the same info object the HID stage set to 2, and
            // the caller's callback receives the TLV open result directly.
            tlvBehavior.connect(adapter, info, callback);
        }
    }
}

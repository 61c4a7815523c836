package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Stand-in for the Landi EMV communication API (reader vendor SDK, not served): the link to a Landi reader. The reader at the
// other end is whatever ReaderLink is attached (a reader plugged in); the device stand-in LandiReaderStandIn is one.
public abstract class CommunicationManagerBase {

    public enum DeviceCommunicationChannel { AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV }

    public enum CommunicationMode { MODE_DUPLEX }

    public enum SearchMode { AUDIOJACK, BLUETOOTH, USB, AUDIOJACK_BLUETOOTH, AUDIOJACK_USB, BLUETOOTH_USB, AUDIOJACK_BLUETOOTH_USB }

    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    /** The reader side of the link: the answer (payload and two status bytes) to one command, null for none. */
    public interface ReaderLink {
        DeviceCommunicationChannel channel();

        String name();

        String identifier();

        byte[] answer(byte[] command);
    }

    private static volatile ReaderLink attached;
    private static volatile boolean searching;

    /** Plugs a reader in (null unplugs it). */
    public static void attachReader(ReaderLink reader) {
        attached = reader;
    }

    private final DeviceCommunicationChannel channel;
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "landi-link");
        t.setDaemon(true);
        return t;
    });
    private volatile ReaderLink reader;
    private volatile boolean exchanging;
    private volatile boolean cancelled;

    protected CommunicationManagerBase(DeviceCommunicationChannel channel) {
        this.channel = channel;
    }

    public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
        switch (channel) {
            case AUDIOJACK:
                return new AudioJackManager();
            case BLUETOOTH:
                return new BluetoothManager();
            default:
                return new CommunicationManagerBase(channel) { };
        }
    }

    public static String getLibVersion() {
        return "stand-in-1.0";
    }

    /**
     * Scans in the background (SCAN_MILLIS): reports the attached reader when the search mode names its channel, then
     * completes. A newer search, or stopSearchDevices, ends a running one, which then reports nothing.
     */
    public static void searchDevices(DeviceSearchListener listener, SearchMode mode, Context context, long timeout) {
        final long search = searches.incrementAndGet();
        searching = true;
        Thread scan = new Thread(() -> {
            try {
                Thread.sleep(SCAN_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (searches.get() != search || !searching) {
                return;
            }
            ReaderLink r = attached;
            if (r != null && mode.name().contains(r.channel().name().startsWith("USB") ? "USB" : r.channel().name())) {
                listener.discoverOneDevice(new DeviceInfo(r.channel(), r.name(), r.identifier(), -40));
            }
            searching = false;
            listener.discoverComplete();
        }, "landi-search");
        scan.setDaemon(true);
        scan.start();
    }

    private static final long SCAN_MILLIS = 300;
    private static final java.util.concurrent.atomic.AtomicLong searches = new java.util.concurrent.atomic.AtomicLong();

    public static void searchDevices(DeviceSearchListener listener, SearchMode mode, Context context, long timeout, short scanInterval, short scanWindow) {
        searchDevices(listener, mode, context, timeout);
    }

    public static void stopSearchDevices() {
        searching = false;
    }

    /** 0 when a reader on this channel (and of this name or address, when given) is attached, -1 when none answers. */
    public int openDevice(String nameOrAddress, CommunicationCallBack callback, CommunicationMode mode) {
        ReaderLink r = attached;
        if (r == null || r.channel() != channel
                || (nameOrAddress != null && !nameOrAddress.equals(r.name()) && !nameOrAddress.equals(r.identifier()))) {
            return -1;
        }
        reader = r;
        return 0;
    }

    public int openDevice(String nameOrAddress, CommParameter parameter, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(nameOrAddress, callback, mode);
    }

    public boolean isConnected() {
        return reader != null;
    }

    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return channel;
    }

    public void closeDevice() {
        reader = null;
    }

    public void breakOpenProcess() {
        reader = null;
    }

    /**
     * Sends one command: 0 when sent (the answer comes through the callback, on the link's thread), -2 when no reader is
     * open, -1 while another exchange runs.
     */
    public int exchangeData(List<Byte> data, long timeout, CommunicationCallBack callback) {
        final ReaderLink r = reader;
        if (r == null) {
            return -2;
        }
        if (exchanging) {
            return -1;
        }
        exchanging = true;
        cancelled = false;
        final byte[] command = new byte[data.size()];
        for (int i = 0; i < command.length; i++) {
            command[i] = data.get(i);
        }
        link.execute(() -> {
            callback.onSendOK();
            byte[] answer = r.answer(command);
            exchanging = false;
            if (cancelled) {
                return;
            }
            if (answer == null) {
                callback.onTimeout();
            } else {
                callback.onReceive(answer);
            }
        });
        return 0;
    }

    public void cancelExchange() {
        cancelled = true;
    }

    /** A firmware file is sent to the reader in one piece: complete when it exists, error 1 when it cannot be read. */
    public void downLoad(String filePath, DownloadCallback callback) {
        java.io.File f = new java.io.File(filePath);
        if (reader == null || !f.isFile()) {
            callback.onDownloadError(1);
            return;
        }
        callback.onDownloadProgress((int) f.length(), (int) f.length());
        callback.onDownloadComplete();
    }

    public void cancelDownload() {
    }

    /** An audio jack calibration: the Bluetooth-free default parameters, at once. */
    public void calibrateCommParameter(String model, CalibrateParamCallback callback) {
        callback.onProgress(1.0);
        callback.onComplete(0, new CommParameter(null, CommParameter.CommParamType.TYPE_AUDIOJACK));
    }

    public void stopCalibrate() {
    }
}

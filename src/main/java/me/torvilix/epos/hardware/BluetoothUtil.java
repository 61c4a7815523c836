/*
 * Finds a paired printer and opens a connected serial socket to it. getBTAdapter gives the default
 * adapter, getDevice picks a bonded device from that adapter, and getSocket connects an RFCOMM
 * socket to the device. A null adapter or an empty bond list ends in null, and a null device ends
 * in an IOException.
 */
package me.torvilix.epos.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * The paired Bluetooth printer of the "BT" printer port, reached over the serial port profile.
 */
public class BluetoothUtil {

    /**
     * Serial port profile service UUID; the RFCOMM socket is opened against this record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothAdapter getBTAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** The first paired printer (imaging class), else the first paired device, else null. */
    public static BluetoothDevice getDevice(BluetoothAdapter adapter) {
        if (adapter == null) return null;
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) return null;
        BluetoothDevice first = null;
        for (BluetoothDevice device : devices) {
            if (first == null) first = device;
            BluetoothClass bc = device.getBluetoothClass();
            // The first imaging-class device wins. A device with no class can only be returned as
            // the first-seen fallback.
            if (bc != null && bc.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return device;
            }
        }
        return first;
    }

    public static BluetoothSocket getSocket(BluetoothDevice device) throws IOException {
        if (device == null) throw new IOException("no paired bluetooth printer");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // connect blocks until the link is up or throws IOException. The connected socket belongs
        // to the caller, who must close it.
        socket.connect();
        return socket;
    }
}

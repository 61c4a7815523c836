package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port API (android_serialport_api.SerialPort, a JNI library that opens a
 * tty at a baud rate). Here the device path is opened as a plain file for reading and writing, so
 * a pseudo terminal, a FIFO or a file named by the app's port setting can stand in for the device.
 * The baud rate and flags are kept but have no effect. A device stand-in in this JVM may attach its
 * streams under a path (ATTACHED); that path then opens them instead of a file.
 */
public class SerialPort {

    private final File device;
    private final int baudrate;
    private final int flags;
    private InputStream mFileInputStream;
    private OutputStream mFileOutputStream;

    /** device path -> {InputStream, OutputStream} of a stand-in attached in this JVM */
    public static final java.util.Map<String, Object[]> ATTACHED = new java.util.concurrent.ConcurrentHashMap<>();

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
        Object[] attached = ATTACHED.get(device.getPath());
        if (attached != null) {
            mFileInputStream = (InputStream) attached[0];
            mFileOutputStream = (OutputStream) attached[1];
            return;
        }
        if (!device.exists()) {
            throw new IOException("no such serial device " + device);
        }
        // This stub throws at once, unlike the library, which first tries su and chmod 666 on the
        // device.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no access to " + device);
        }
        mFileOutputStream = new FileOutputStream(device, true);
        mFileInputStream = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            if (mFileInputStream != null) mFileInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            if (mFileOutputStream != null) mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}

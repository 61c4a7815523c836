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
 * The baud rate and flags are kept but have no effect.
 */
public class SerialPort {

    private final File device;
    private final int baudrate;
    private final int flags;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        this.device = device;
        this.baudrate = baudrate;
        this.flags = flags;
        if (!device.exists()) {
            throw new IOException("no such serial device " + device);
        }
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

// Stand-in for android_serialport_api.SerialPort (the serial-port JNI library, not served on Maven
// Central): opens the device file for reading and writing; the baud rate and flags are set by the
// device driver outside the host.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final FileInputStream in;
	private final FileOutputStream out;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("no access to " + device);
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		}
	}
}

package me.torvilix.epos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android_serialport_api.SerialPort;

/**
 * Stand-in for the weighing scale on a serial port (ScaleReader: sends 0x55 0xAA to ask for the
 * weight and reads a text line "<weight> kg"). Attached to the serial API stand-in under the device
 * path the app opens; each weight request is answered with the weight on the platter (kg).
 */
public class ScaleStandIn {
	public volatile double kg;
	final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

	public static ScaleStandIn attach(String path, double kg) {
		final ScaleStandIn scale = new ScaleStandIn();
		scale.kg = kg;
		InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					byte[] r = scale.replies.poll(1, TimeUnit.SECONDS);
					// Nothing within a second gives 0, unlike InputStream, whose read blocks while
					// len is above 0.
					if (r == null)
						return 0;
					int n = Math.min(len, r.length);
					System.arraycopy(r, 0, b, off, n);
					return n;
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		};
		OutputStream out = new OutputStream() {
			int last = -1;

			@Override
			public void write(int b) {
				b &= 0xff;
				if (last == 0x55 && b == 0xaa)
					scale.replies.add(String.format(Locale.US, "%.3f kg\r\n", scale.kg).getBytes());
				last = b;
			}
		};
		SerialPort.ATTACHED.put(path, new Object[] { in, out });
		return scale;
	}
}

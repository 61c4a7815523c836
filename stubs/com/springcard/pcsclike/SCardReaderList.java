// Stand-in for SpringCard PC/SC-like library's SCardReaderList (not served on Maven Central): the
// readers of one USB device. No reader hardware is on the host, so the list is created empty and
// reports itself created and initialised.
package com.springcard.pcsclike;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class SCardReaderList {
	private final UsbDevice device;

	private SCardReaderList(UsbDevice device) {
		this.device = device;
	}

	public static void create(Context context, UsbDevice device, SCardReaderListCallback callback) {
		SCardReaderList list = new SCardReaderList(device);
		callback.onReaderListCreated(list);
		callback.onReaderListState(list, true);
	}

	public UsbDevice getDevice() {
		return device;
	}
}

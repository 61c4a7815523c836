// Stand-in for SpringCard PC/SC-like library's SCardReaderListCallback (not served on Maven
// Central): the events of a USB card reader list.
package com.springcard.pcsclike;

public interface SCardReaderListCallback {
	void onReaderListCreated(SCardReaderList readerList);

	void onReaderListClosed(SCardReaderList readerList);

	void onReaderListState(SCardReaderList readerList, boolean initialized);

	void onReaderListError(SCardReaderList readerList, SCardError error);

	void onReaderStatus(SCardReader reader, boolean presence, boolean inserted);

	void onReaderOrCardError(Object source, SCardError error);

	void onCardConnected(SCardChannel channel);

	void onCardDisconnected(SCardChannel channel);

	void onControlResponse(SCardReaderList readerList, byte[] response);

	void onTransmitResponse(SCardChannel channel, byte[] response);
}

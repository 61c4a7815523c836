/*
 * Finds attached USB devices whose manufacturer name is SpringCard and, for each, asks the
 * SpringCard PC/SC-like library to build a reader list, passing a callback that only logs every
 * reader, card and transmit event. A private routine reads the device_filter XML resource and
 * records vendor/product pairs as "0xVVVV|0xPPPP" strings in deviceFilters. Both steps read
 * resources and services through the application-wide context in ePOSApplication.
 */
package me.torvilix.epos.connect.fortress

import android.content.Context
import android.content.res.XmlResourceParser
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import com.springcard.pcsclike.SCardChannel
import com.springcard.pcsclike.SCardError
import com.springcard.pcsclike.SCardReader
import com.springcard.pcsclike.SCardReaderList
import com.springcard.pcsclike.SCardReaderListCallback

import java.io.IOException

import me.torvilix.epos.R
import me.torvilix.epos.ePOSApplication

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class CardReader {

    var cardDevice: SCardReaderList? = null;
    /**
     * Holds formatted id pairs in the order they appear in the XML. Duplicate entries are kept.
     */
    private var deviceFilters: MutableList<String> = ArrayList()

    private fun addFilter() {
        try {
            // Walks the parser event by event. Only START_TAG events named usb-device are looked
            // at.
            val parser: XmlResourceParser = ePOSApplication.context.getResources().getXml(R.xml.device_filter)
            var eventType: Int = parser.getEventType()

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> if (parser.getName()
                            .equals("usb-device")
                    ) {
                        // Attributes are read by position, not by name: index 1 is taken as the
                        // vendor id and index 0 as the product id. A missing or non-integer value
                        // yields 0, which the check below rejects.
                        val vendorId: Int = parser.getAttributeIntValue(1, 0)
                        val productId: Int = parser.getAttributeIntValue(0, 0)
                        // only entries with the expected vendor id are kept
                        if (productId != 0 && vendorId != 0 && vendorId == 0x1C34) {
                            deviceFilters.add(getDeviceIdsAsString(vendorId, productId))
                        }
                    }
                }
                // Advancing until END_DOCUMENT visits every element once.
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    fun connectUSB() {
        try {
            Log.e("HKHK", "connect usb")
            // The values are the UsbDevice objects the system currently reports, keyed by device
            // name.
            var draggies:MutableCollection<UsbDevice> = (ePOSApplication.context.getSystemService(
                Context.USB_SERVICE) as UsbManager ).deviceList.values
            for (device in draggies.toTypedArray()) {
                Log.e("HKHK", "usb "+device.deviceName + " "+device.manufacturerName+ " "+device.productName)
                // The nullable-receiver equals compares ignoring case and returns false when
                // manufacturerName is null, so unnamed devices are skipped.
                if (device.manufacturerName.equals("SpringCard", true)) {
                    Log.e("HKHK", "create SDCAR")
                    // One reader list is created for each matching device. The returned list is
                    // not stored here, so results arrive only through the callback.
                    SCardReaderList.create(ePOSApplication.context,
                        device, object: SCardReaderListCallback {
                            override fun onCardConnected(channel: SCardChannel) {
                                Log.e("HKHK", "card connected")
                            }
                            override fun onCardDisconnected(channel: SCardChannel) {
                                Log.e("HKHK", "card disconnected")
                            }
                            override fun onControlResponse(readerList: SCardReaderList, response: ByteArray) {
                                Log.e("HKHK", "control response")
                            }
                            override fun onReaderListClosed(readerList: SCardReaderList) {
                                Log.e("HKHK", "readerlistclosed")
                            }
                            override fun onReaderListCreated(readerList: SCardReaderList) {
                                Log.e("HKHK", "reader list created")
                            }
                            override fun onReaderListError(readerList: SCardReaderList, error: SCardError) {
                                Log.e("HKHK", "list error")
                            }
                            override fun onReaderListState(readerList: SCardReaderList, initialized: Boolean) {
                                Log.e("HKHK", "list state ")
                            }
                            override fun onReaderOrCardError(source: Any, error: SCardError) {
                                Log.e("HKHK", "card error")
                            }
                            override fun onReaderStatus(reader: SCardReader, presence: Boolean, inserted: Boolean) {
                                // The status log is wrapped so an exception in this callback is
                                // logged instead of escaping to the library.
                                try {

                                    Log.e("HKHK", "reader status ")
                                }catch(e:Exception){
                                    Log.e("HKHK", " error "+e.message)
                                }
                            }
                            override fun onTransmitResponse(
                                channel: SCardChannel,
                                response: ByteArray?
                            ) {
                                Log.e("HKHK", "transmit")
                            }
                        });
                }
            }
        }catch(e:Exception){
            Log.e("HKHK", "usb error "+e.message)
        }
    }

    /**
     * Builds "0x" plus uppercase hex for each id. For example, vendor 0x1C34 and product 5 give
     * "0x1C34|0x05". padStart only pads one-digit values to two digits.
     */
    private fun getDeviceIdsAsString(vendorId: Int, productId: Int): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("0x")
        stringBuilder.append(vendorId.toString(16).uppercase().padStart(2, '0'))
        stringBuilder.append("|")
        stringBuilder.append("0x")
        stringBuilder.append(productId.toString(16).uppercase().padStart(2, '0'))
        return stringBuilder.toString()
    }
}

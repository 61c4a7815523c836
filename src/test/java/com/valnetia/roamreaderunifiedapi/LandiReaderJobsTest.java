/*
 * Checks the Landi reader path of the unified API with a LandiReaderStandIn attached to
 * CommunicationManagerBase before each test and detached after it. The first two tests are
 * asynchronous. A LandiCommunicationManager or a DeviceManager is opened and given a command or
 * request, and each callback writes its outcome into an AtomicReference. await then runs the main
 * looper until that holder fills. The USB tests send attach broadcasts to
 * USBAutoDetectDeviceManager and watch whether detection starts and which type it settles on. The
 * last tests pass hand-built byte arrays straight to LandiResponseParser.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.standin.LandiReaderStandIn;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.USBAutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Landi reader jobs: the communication manager's command round trip, and a MOBY8500's device info and battery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LandiReaderJobsTest {
    /**
     * The reader and the Device both use this one address, so they describe the same Bluetooth
     * endpoint.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The last argument, 85, is what the reader answers as its battery level, because
     * readerDeviceInfoAndBattery expects BatteryLevel to be 85.
     */
    private final LandiReaderStandIn reader =
            new LandiReaderStandIn(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, "MOB85-1234", ADDRESS, "MOBY8500", 85);
    /**
     * The name and address match the reader's. Tests pass this object to DeviceConnectionInfo or
     * to activateDevice.
     */
    private final Device device = new Device(DeviceType.MOBY8500, CommunicationType.Bluetooth, "MOB85-1234", ADDRESS);

    @Before
    public void plugIn() {
        // attachReader is static state on CommunicationManagerBase, so the reader is visible to
        // every manager built during the test.
        CommunicationManagerBase.attachReader(reader);
    }

    @After
    public void unplug() {
        // Clearing the static reader keeps one test's reader from answering in the next.
        CommunicationManagerBase.attachReader(null);
    }

    /** Waits for a value, running the main looper (responses are delivered on the UI thread). */
    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Polls at most 200 times with a 25 ms sleep, so about 5 seconds, then returns whatever is
        // held. A callback that never fires gives null, and the caller's assertion fails instead
        // of the test hanging.
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            // Callbacks are posted to the main looper, which under Robolectric only runs when
            // idled. The sleep gives background threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return ref.get();
    }

    /**
     * Folds both open outcomes into one holder: success stores OPEN_DEVICE_SUCCESS and an error
     * stores the status it reports. A test can then compare a single value, and onClose is
     * ignored.
     */
    private static ConnectionCallback openCallback(AtomicReference<Object> result) {
        return new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
                result.set(DeviceStatus.OPEN_DEVICE_SUCCESS);
            }

            @Override
            public void onOpenError(DeviceStatus status) {
                result.set(status);
            }

            @Override
            public void onClose(String message) {
            }
        };
    }

    @Test
    public void landiManagerCommandRoundTrip() throws Exception {
        LandiCommunicationManager manager = new LandiCommunicationManager();
        LandiCommunicationAdapter adapter = new LandiCommunicationAdapter();
        // The adapter gets the application context before the manager is given it and opened.
        adapter.setContext(RuntimeEnvironment.getApplication());
        manager.setCommunicationAdapter(adapter);

        AtomicReference<Object> opened = new AtomicReference<>();
        // open returns at once, and the outcome reaches the holder only through openCallback.
        manager.open(new DeviceConnectionInfo(device), new BTConnectionBehavior(), openCallback(opened));
        assertEquals(DeviceStatus.OPEN_DEVICE_SUCCESS, await(opened));

        AtomicReference<Object> answer = new AtomicReference<>();
        // 5000 is the command timeout. Success stores a byte array, while errors, timeouts and
        // suspension store an ErrorCode or a marker string. Any outcome but success therefore
        // makes the byte[] cast below throw.
        manager.execute(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), 5000, new CommandCallback() {
            public void onCommandSent(Command c, String m) { }
            public void onCommandTimeout(Command c, String m) { answer.set("timeout"); }
            public void onError(Command c, ErrorCode e, String m, byte[] d) { answer.set(e); }
            public void onProgress(Command c, ProgressMessage p, String m) { }
            public void onSuccess(Command c, byte[] data) { answer.set(data); }
            public void onSuspended(Command c) { answer.set("suspended"); }
        });
        // The raw answer is parsed as a MOBY8500 version record, and its hardware type must read
        // back as the model the reader was built with.
        Map<Parameter, Object> version = LandiResponseParser.parseReaderVersion((byte[]) await(answer), DeviceType.MOBY8500);
        assertEquals("MOBY8500", ((ReaderVersionInfo) version.get(Parameter.ReaderVersionInfo)).getHardwareType());
        // The reader records every command it receives. The first must be exactly the bytes
        // LandiCommandHelper built for ReadVersion.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x00, 0x01, 0x00, 0x00}, reader.received().get(0));

        // a reader that is not there cannot be opened
        CommunicationManagerBase.attachReader(null);
        // A fresh manager and adapter, with no reader attached any more. open then reports through
        // onOpenError, because only that callback can store OPEN_DEVICE_FAILED.
        LandiCommunicationManager other = new LandiCommunicationManager();
        other.setCommunicationAdapter(new LandiCommunicationAdapter());
        AtomicReference<Object> failed = new AtomicReference<>();
        other.open(new DeviceConnectionInfo(device), new BTConnectionBehavior(), openCallback(failed));
        assertEquals(DeviceStatus.OPEN_DEVICE_FAILED, await(failed));
    }

    @Test
    public void readerDeviceInfoAndBattery() throws Exception {
        // The device is activated on the configuration manager before initialize. initialize then
        // connects asynchronously and reports through the DeviceStatusHandler.
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBY8500);
        manager.getConfigurationManager().activateDevice(device);
        AtomicReference<Boolean> connected = new AtomicReference<>();
        manager.initialize(RuntimeEnvironment.getApplication(), new DeviceStatusHandler() {
            public void onConnected() { connected.set(true); }
            public void onDisconnected() { }
            // onError stores false, so a failed connection ends the wait at once and the assertion
            // shows false instead of null.
            public void onError(String message) { connected.set(false); }
        });
        assertEquals(Boolean.TRUE, await(connected));

        AtomicReference<Map<Parameter, Object>> battery = new AtomicReference<>();
        // The battery map carries the 85 given to the reader and IsDeviceCharging as TRUE.
        manager.getBatteryLevelWithChargingStatus(handler(battery));
        assertEquals(85, await(battery).get(Parameter.BatteryLevel));
        assertEquals(Boolean.TRUE, battery.get().get(Parameter.IsDeviceCharging));

        AtomicReference<Map<Parameter, Object>> version = new AtomicReference<>();
        manager.getConfigurationManager().readVersion(handler(version));
        // the version record as rua reads it (version parsing)
        com.valrefen.rua.data.ReaderVersionInfo info =
                com.valrefen.rua.data.ReaderVersionInfo.Companion.parse(await(version).get(Parameter.ReaderVersionInfo).toString());
        // The record's toString output has to parse with rua's parser. Hardware type, EMV kernel
        // and the first user file's version come through, and the serial number parses as null.
        assertEquals("MOBY8500", info.getHardware_type());
        assertEquals("EMV-4.3", info.getEmv_kernel_version());
        assertEquals("USER-0312A", info.getUser_file_version().get(0).getVersion());
        assertNull(info.getProduct_serial_number());
        // release reports its outcome as a boolean.
        assertTrue(manager.release());
    }

    @Test
    public void usbAutoDetectLeavesOtherUsbDevicesAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // Only RP45USB is watched for.
        USBAutoDetectDeviceManager manager = new USBAutoDetectDeviceManager(Collections.singletonList(DeviceType.RP45USB));
        List<String> statuses = new ArrayList<>();
        // Every status callback appends to statuses, so an empty list after the broadcasts proves
        // none of them fired.
        manager.initialize(app, new DeviceStatusHandler() {
            public void onConnected() { statuses.add("connected"); }
            public void onDisconnected() { statuses.add("disconnected"); }
            public void onError(String message) { statuses.add(message); }
        });
        // a keyboard plugged in, and an attach broadcast without its device: neither is opened nor reported
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice(0x046D, "USB Keyboard")));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Broadcast receivers run on the main looper, so idling it delivers both broadcasts before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), statuses);
        // isDetectionInProgress stays false both for a device from another vendor and for an
        // attach intent with no EXTRA_DEVICE.
        assertFalse(manager.isDetectionInProgress);
        // the reader's vendor starts the detection
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice(9969, "RP45")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isDetectionInProgress);
        // The manager is released while detection is still flagged as running.
        manager.release();
    }

    @Test
    public void usbAutoDetectSetsUpANamedReaderWithoutHoldingTheMainThread() {
        Application app = RuntimeEnvironment.getApplication();
        USBAutoDetectDeviceManager manager = new USBAutoDetectDeviceManager(Collections.singletonList(DeviceType.MOBY8500));
        // The status handler is null because this test only reads getType.
        manager.initialize(app, null);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice(9969, "LANDI MOB85 V2")));
        // Right after the broadcast is handled the type is still UNKNOWN. The setup is not
        // finished inside the receiver's own turn on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceType.UNKNOWN, manager.getType());
        // idleFor moves the looper clock 2 seconds ahead and runs the tasks delayed until then.
        // After that the type is MOBY8500 for a device named "LANDI MOB85 V2".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(DeviceType.MOBY8500, manager.getType());
        manager.release();
    }

    @Test
    public void swipeWithTrack1Only() {
        byte[] track1 = "%B4111111111111111^DOE/JOHN^2712101?".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // Three header bytes come before the track. Only data[2], the track length, is set, so the
        // first two stay zero.
        byte[] data = new byte[3 + track1.length];
        data[2] = (byte) track1.length;
        for (int i = 0; i < track1.length; i++) {
            // Each character is stored 0x20 lower, so '%' (0x25) becomes 0x05. The expected PAN is
            // only recovered if the parser adds 0x20 back.
            data[3 + i] = (byte) (track1[i] - 0x20);
        }
        Map<Parameter, Object> swipe = LandiResponseParser.parseReadMagneticCardDataCommandResponse(data);
        // A swipe result has no ResponseCode. PAN and the four-digit expiry "2712" are taken from
        // the track text.
        assertNull(swipe.get(Parameter.ResponseCode));
        assertEquals("4111111111111111", swipe.get(Parameter.PAN));
        assertEquals("2712", swipe.get(Parameter.CardExpDate));
    }

    @Test
    public void swipeWithALongVirtualTrack() {
        // a virtual track of 144 bytes (the low byte of its length 0x90), then track 1
        byte[] track1 = "%B4111111111111111^DOE/JOHN^2712101?".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The layout is data[0]=0x02, data[1]=4, data[5]=144, then virtual track bytes 6..149
        // (6+144=150), data[150]=1, data[154]=track length, and track 1 from index 155.
        byte[] data = new byte[155 + track1.length];
        data[0] = 0x02;
        data[1] = 4;
        // (byte) 144 is -112 as a signed Java byte, so the length has to be read unsigned for all
        // 144 bytes to be taken.
        data[5] = (byte) 144;
        data[150] = 1;
        data[154] = (byte) track1.length;
        System.arraycopy(track1, 0, data, 155, track1.length);
        Map<Parameter, Object> swipe = LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction, null, null, null, null, null, data);
        // 144 bytes written as two hex digits each give 288 characters, which proves the whole
        // virtual track was kept. The PAN check proves that track 1 was found after it.
        assertEquals(288, swipe.get(Parameter.VirtualTrackData).toString().length());
        assertEquals("4111111111111111", swipe.get(Parameter.PAN));
    }

    @Test
    public void apduAnswerOf200Bytes() {
        // Six header bytes and a length byte come before 200 answer bytes. data[6] = (byte) 200 is
        // -56 signed, and the full answer in hex is 400 characters.
        byte[] data = new byte[7 + 200];
        data[6] = (byte) 200;
        assertEquals(400, LandiResponseParser.parseAPDUExchangeCommandResponse(data).get(Parameter.APDUAnswer).toString().length());
    }

    @Test
    public void compactAidListGivesTheLabelAsText() {
        // template 61: AID 9F06, label 50 "VISA", version 87
        byte[] data = {(byte) 0x91, 0x61, 19, (byte) 0x9F, 0x06, 7, (byte) 0xA0, 0, 0, 0, 3, 0x10, 0x10, 0x50, 4, 'V', 'I', 'S', 'A', (byte) 0x87, 1, 1};
        List<?> aids = (List<?>) LandiResponseParser.parseEMVCommandResponse(Command.EMVStartTransaction, null, null, null, null, null, data).get(Parameter.ListOfApplicationIdentifiers);
        // The label comes back as the text "VISA", not as the hex of its bytes.
        assertEquals("VISA", ((com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier) aids.get(0)).getApplicationLabel());
    }

    private static UsbDevice usbDevice(int vendorId, String productName) {
        // Only the vendor id and the product name vary. Every other field is fixed, and build gets
        // an IUsbSerialReader that always answers serial "1".
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, null, productName, "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
    }

    /**
     * Each response map replaces the holder's value, so await returns the first map that arrives.
     */
    private static DeviceResponseHandler handler(AtomicReference<Map<Parameter, Object>> into) {
        return new DeviceResponseHandler() {
            public void onResponse(Map<Parameter, Object> response) { into.set(response); }
            public void onProgress(ProgressMessage p, String m) { }
        };
    }
}

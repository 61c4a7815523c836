/*
 * Drives the PoiDeviceDriver of a RuaDevice against a LandiReaderStandIn attached through
 * CommunicationManagerBase. connect builds a RuaConfig and connects its DeviceManager to the
 * reader. It then wraps the device and config in a RuaDevice and subscribes the events queue to
 * that device's driver. Each test calls driver methods and waits for a RequestCompletePoiEvent of
 * a given result type, or for the driver to reach OPEN. sale plays the lane manager's part in a
 * payment by answering PaymentStartedEvent and AuthRequestEvent as they arrive. After each test
 * the manager is released and the reader detached.
 */
package com.valrefen.rua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.standin.LandiReaderStandIn;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valrefen.logger.LogShim;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A RUA reader connected and read through RuaDeviceDriver, the driver poilib's lane manager uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuaReaderJobsTest {

    @After
    public void unplug() {
        // manager is still null if a test failed before connect assigned it.
        if (manager != null) {
            manager.release();
        }
        CommunicationManagerBase.attachReader(null);
    }

    /**
     * Every event the driver emits is queued here, and await and sale drain it.
     */
    private final LinkedBlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
    private LandiReaderStandIn reader;
    private DeviceManager manager;
    private PoiDeviceDriver driver;

    /** Plugs in a MOBY8500, connects the ROAM device manager to it and gives the driver poilib's lane manager uses. */
    private RuaDevice connect() throws Exception {
        // All RuaConfiguredReader values are enabled: contact, contactless and swipe.
        return connect(java.util.EnumSet.allOf(com.valrefen.rua.data.RuaConfiguredReader.class));
    }

    /** As connect(), with the card readers (contact, contactless, swipe) the driver is configured for. */
    private RuaDevice connect(java.util.EnumSet<com.valrefen.rua.data.RuaConfiguredReader> readers) throws Exception {
        reader = new LandiReaderStandIn(
                CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, "MOB85-7", "00:11:22:33:44:77", "MOBY8500 BT", 60);
        CommunicationManagerBase.attachReader(reader);
        Device device = new Device(DeviceType.MOBY8500, CommunicationType.Bluetooth, "MOB85-7", "00:11:22:33:44:77");
        RuaConfig config = new RuaConfig(DeviceType.MOBY8500, readers,
                RuaConfigKt.getDEFAULT_AID_PRIORITY_LIST(), RuaConfigKt.getDEFAULT_DEBIT_AIDS(), 100,
                com.valrefen.rua.data.SupportedLocale.ENGLISH, com.valrefen.poilib.ContactlessPriorityFlag.DEFAULT);
        // The DeviceManager comes from the config, and the RuaDevice below is built from the same
        // config.
        manager = config.getRuaDeviceManager();
        manager.getConfigurationManager().activateDevice(device);
        AtomicReference<Boolean> connected = new AtomicReference<>();
        manager.initialize(RuntimeEnvironment.getApplication(), new DeviceStatusHandler() {
            public void onConnected() { connected.set(true); }
            public void onDisconnected() { }
            public void onError(String message) { connected.set(false); }
        });
        // Waits up to 600 × 25 ms, about 15 seconds, for either status callback. An error stores
        // false and ends the wait early.
        for (int i = 0; i < 600 && connected.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(Boolean.TRUE, connected.get());
        // The RuaDevice is built only after the manager has reported a connection.
        RuaDevice ruaDevice = new RuaDevice(device, config, RuntimeEnvironment.getApplication(), new LogShim(null));
        driver = ruaDevice.getDeviceDriver();
        driver.attachEventListener(events::add, true);
        return ruaDevice;
    }

    private RequestCompletePoiEvent await(RequestCompletePoiEvent.ResultType type) throws Exception {
        // Up to 1200 polls of at most 25 ms each. Events that are not the wanted completion are
        // taken off the queue and dropped, so they cannot match a later await.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PoiEvent e = events.poll(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (e instanceof RequestCompletePoiEvent && ((RequestCompletePoiEvent) e).getResultType() == type) {
                return (RequestCompletePoiEvent) e;
            }
        }
        // The failure message lists whatever is still queued.
        throw new AssertionError("no " + type + "; got " + events);
    }

    @Test
    public void writesAFileToTheReadersConfiguration() throws Exception {
        connect();
        byte[] config = "<tlvtree/>".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The request has a file name, the content stream, its length and an empty map.
        driver.writeFile(new com.valrefen.poilib.FileWriteRequest("emvcontact.xml", new java.io.ByteArrayInputStream(config),
                config.length, new java.util.HashMap<>()));
        await(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE);
        // kept where the driver reads its EMV configuration from when it opens the lane
        assertEquals("<tlvtree/>", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Rua/emvcontact.xml").toPath())));
    }

    @Test
    public void connectsAndReadsDeviceInfo() throws Exception {
        RuaDevice ruaDevice = connect();
        driver.readDeviceInfo();
        await(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE);
        // the reader's version record, as the driver's properties report it
        assertEquals("MOBY8500", ruaDevice.getProperties().getProductName());
        // The serial number starts with "SN" followed by the reader's address without colons.
        assertTrue(ruaDevice.getProperties().getSerialNumber().startsWith("SN001122334477"));
        // the battery, as a poll of the reader reports it
        driver.pollDevice();
        await(RequestCompletePoiEvent.ResultType.POLL_COMPLETE);
        // The poll's extra device data reports the 60 given to the reader.
        assertTrue(ruaDevice.getProperties().getExtraDeviceData().toString().contains("BatteryLevel: 60"));
    }

    @Test
    public void configuresTheReaderAtLaneOpening() throws Exception {
        connect();
        driver.openLane();
        // Waits up to about 30 seconds for the driver state to become OPEN.
        for (int i = 0; i < 1200 && driver.getState() != com.valrefen.poilib.PoiDeviceState.OPEN; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // On failure the message shows the events and how many commands reached the reader.
        assertEquals(events + " after " + reader.received().size() + " commands", com.valrefen.poilib.PoiDeviceState.OPEN, driver.getState());
        // the built-in EMV configuration's AIDs reached the reader
        StringBuilder sent = new StringBuilder();
        // Every command the reader received is written as one uppercase hex string. Both AID
        // prefixes must occur in it.
        for (byte[] command : reader.received()) {
            for (byte b : command) {
                sent.append(String.format("%02X", b));
            }
        }
        assertTrue(sent.toString(), sent.toString().contains("A000000003") && sent.toString().contains("A000000004"));
    }

    @Test
    public void contactSaleOnAReaderWithoutContactlessConfigured() throws Exception {
        // Contactless is left out of the configured readers.
        connect(java.util.EnumSet.of(com.valrefen.rua.data.RuaConfiguredReader.CONTACT, com.valrefen.rua.data.RuaConfiguredReader.SWIPE));
        // after the contact AIDs the public keys go in, and the lane opens
        openLane();
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("12.50", com.valrefen.poilib.AuthorizationStatus.ONLINE_APPROVAL);
        // A contact card read ends with entry mode "icc".
        assertEquals("icc", ((com.valrefen.poilib.FinalPaymentResult) approved.getData()).getData().getCardData().entryMode());
    }

    @Test
    public void opensTheLaneWhenNoContactAidLoads() throws Exception {
        connect();
        // a contact configuration whose AIDs are too short to load: the contactless AIDs and the keys go on
        String contact = new String(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.emvcontact).readAllBytes(),
                java.nio.charset.StandardCharsets.US_ASCII).replaceAll("07A00000000[34]1010", "04A0000000");
        // The replaceAll turns each "07A0000000031010" or "07A0000000041010" into "04A0000000", a
        // length of 4 followed by 4 bytes. The file goes where the driver reads its contact
        // configuration.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Rua/emvcontact.xml");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), contact.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // openLane still asserts OPEN, so the lane has to open with these AIDs rejected.
        openLane();
    }

    /**
     * The same wait as in configuresTheReaderAtLaneOpening, with only the events in the failure
     * message.
     */
    private void openLane() throws Exception {
        driver.openLane();
        for (int i = 0; i < 1200 && driver.getState() != com.valrefen.poilib.PoiDeviceState.OPEN; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(events.toString(), com.valrefen.poilib.PoiDeviceState.OPEN, driver.getState());
    }

    /** A sale as poilib's lane manager runs it: the card data goes on unchanged, the host answers with the given status. */
    private PoiEvent sale(String amount, com.valrefen.poilib.AuthorizationStatus host) throws Exception {
        // Clearing first stops an earlier sale's completion or error from ending this one.
        events.clear();
        driver.beginPayment(com.valrefen.poilib.PaymentOptions.builder().setBaseAmount(new java.math.BigDecimal(amount))
                .setTransactionType(com.valrefen.poilib.PaymentTransactionType.SALE)
                .setBinMap(new com.valrefen.binmap.BinMap(new java.util.ArrayList<>())).build());
        // Up to 2400 polls of 25 ms, about 60 seconds, for the whole payment.
        for (int i = 0; i < 2400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PoiEvent e = events.poll(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (e instanceof com.valrefen.poilib.flow.PaymentStartedEvent) {
                // A PaymentStartedEvent is answered with continuePayment(null), which moves the
                // payment on toward authorization.
                driver.continuePayment(null);
            } else if (e instanceof com.valrefen.poilib.flow.AuthRequestEvent) {
                com.valrefen.poilib.HostResponseData answer = new com.valrefen.poilib.HostResponseData();
                answer.setStatus(host);
                // The reason code is "203" for a host decline and "100" otherwise. A declined sale
                // surfaces 203 as its ErrorPoiEvent code.
                answer.setReasonCode(host == com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE ? "203" : "100");
                driver.authorize(answer);
            } else if (e instanceof com.valrefen.poilib.flow.ErrorPoiEvent || e instanceof RequestCompletePoiEvent
                    && ((RequestCompletePoiEvent) e).getResultType() == RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE) {
                // The first ErrorPoiEvent or PAYMENT_COMPLETE ends the sale, and any other event
                // is skipped.
                return e;
            }
        }
        throw new AssertionError("no sale result; got " + events);
    }

    @Test
    public void emvContactSaleApprovedAndDeclined() throws Exception {
        connect();
        openLane();
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("12.50", com.valrefen.poilib.AuthorizationStatus.ONLINE_APPROVAL);
        com.valrefen.poilib.FinalPaymentResult result = (com.valrefen.poilib.FinalPaymentResult) approved.getData();
        assertEquals("icc", result.getData().getCardData().entryMode());
        // The masked number keeps the first six and the last four digits.
        assertEquals("476173******0119", result.getData().getCardData().maskedCardNumber());
        // the card declines an amount ending in 13 at its first generate AC
        PoiEvent declined = sale("20.13", com.valrefen.poilib.AuthorizationStatus.ONLINE_APPROVAL);
        // The card's decline at its first generate AC ends as ErrorPoiEvent 3126, not as the
        // host's code.
        assertEquals(declined.toString(), 3126, ((com.valrefen.poilib.flow.ErrorPoiEvent) declined).getErrorCode());
        // the host declines
        assertEquals(203, ((com.valrefen.poilib.flow.ErrorPoiEvent) sale("12.50", com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE)).getErrorCode());
        // the reader showed the approval (the display text goes to the reader as hex)
        assertTrue(reader.shown().toString(), reader.shown().contains("Approved"));
    }

    @Test
    public void emvContactlessSaleApprovedAndDeclined() throws Exception {
        connect();
        openLane();
        // The card is presented contactless before the sale begins.
        reader.presentCard(true);
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("8.00", com.valrefen.poilib.AuthorizationStatus.ONLINE_APPROVAL);
        // A contactless read gives entry mode "ricc".
        assertEquals("ricc", ((com.valrefen.poilib.FinalPaymentResult) approved.getData()).getData().getCardData().entryMode());
        // a tapped card goes online whatever its first cryptogram: the host declines
        assertEquals(203, ((com.valrefen.poilib.flow.ErrorPoiEvent) sale("8.00", com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE)).getErrorCode());
    }

    @Test
    public void offlineApprovalWhenTheHostIsDown() throws Exception {
        connect();
        openLane();
        // no host: the POS approves offline (store and forward) and the card agrees
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("30.00", com.valrefen.poilib.AuthorizationStatus.OFFLINE_APPROVAL);
        // The host response's OFFLINE_APPROVAL status is carried through to the final payment
        // result unchanged.
        assertEquals(com.valrefen.poilib.AuthorizationStatus.OFFLINE_APPROVAL,
                ((com.valrefen.poilib.FinalPaymentResult) approved.getData()).getHostResponseData().getStatus());
    }
}

/*
 * Drives RamDeviceDriver against a RamReaderStandIn over two pairs of piped streams, so every
 * command and reply crosses a byte channel. The driver posts its results as PoiEvents to a queue
 * that the helpers poll. awaitComplete waits for one completion type, and sale answers the
 * driver's prompts until the payment ends. The payment and configuration tests first write an EMV
 * settings file and open the lane. The device-info and file tests talk to the reader without
 * opening a lane. Events taken from the queue while waiting are not put back.
 */
package com.valrefen.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.properties.PoiDeviceFeatures;
import com.valrefen.ram.comm.RamChannel;
import com.valrefen.ram.comm.RamInputMessageHandler;
import com.valrefen.ram.comm.RamMessageDebugLogger;
import com.valrefen.ram.comm.RamOutputMessageHandler;
import com.valrefen.ram.ip.IpRamDeviceProperties;
import com.valrefen.ram.standin.RamReaderStandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** RAM jobs through RamDeviceDriver, on a byte channel to the RAM reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RamReaderJobsTest {

    /** The driver's read side on a stream (the reader's bytes). */
    static final class StreamInput extends RamInputMessageHandler {
        private final InputStream in;

        StreamInput(InputStream in) {
            // Debug logging is on for the read side; the write side's logger in connect is built
            // with false.
            super(new RamMessageDebugLogger(true));
            this.in = in;
        }

        @Override
        public int readIntoBuffer() throws IOException {
            // Fills the handler's own buffer and returns the byte count, or -1 once the reader's
            // end of the pipe is closed and drained.
            return in.read(getReadBuffer());
        }

        @Override
        public void closeInternal() throws IOException {
            in.close();
        }
    }

    /**
     * Filled by the driver's listener and drained by awaitComplete and sale; an event taken while
     * waiting for another is dropped.
     */
    private final LinkedBlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
    private RamReaderStandIn reader;
    private PoiDeviceDriver driver;
    /**
     * Given to the driver through the device, then read back in connectsAndReadsDeviceInfo once
     * the driver has filled it.
     */
    private final IpRamDeviceProperties properties = new IpRamDeviceProperties("127.0.0.1", "6000");

    @Before
    public void connect() throws IOException {
        // Bytes the driver writes to driverOut arrive at readerIn, and the reader's replies on
        // readerOut arrive at driverIn; each pipe buffers 65536 bytes.
        PipedInputStream readerIn = new PipedInputStream(65536);
        PipedOutputStream driverOut = new PipedOutputStream(readerIn);
        PipedInputStream driverIn = new PipedInputStream(65536);
        PipedOutputStream readerOut = new PipedOutputStream(driverIn);
        reader = new RamReaderStandIn(readerIn, readerOut).start();
        RamChannel channel = new RamChannel(new StreamInput(driverIn),
                new RamOutputMessageHandler(driverOut, new RamMessageDebugLogger(false)), 3000);
        // getDeviceDriver reads the driver field at call time, so it returns the driver assigned
        // just below.
        RamDevice device = new RamDevice() {
            @Override
            public AbstractRamDeviceProperties getProperties() {
                return properties;
            }

            @Override
            public PoiDeviceFeatures getFeatures() {
                return new RamDeviceFeatures();
            }

            @Override
            public PoiDeviceDriver getDeviceDriver() {
                return driver;
            }
        };
        driver = new RamDeviceDriver(channel, device);
        // Every event the driver emits is added to the queue.
        driver.attachEventListener(events::add, true);
    }

    private RequestCompletePoiEvent awaitComplete(RequestCompletePoiEvent.ResultType type) throws InterruptedException {
        // Polls in 100 ms steps for up to 60 s and skips events of any other kind.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            PoiEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof RequestCompletePoiEvent && ((RequestCompletePoiEvent) e).getResultType() == type) {
                return (RequestCompletePoiEvent) e;
            }
        }
        // The failure message lists whatever events are still queued.
        throw new AssertionError("no " + type + " event; got " + events);
    }

    /** The terminal's EMV settings (EMV.INI: GB, GBP, one Visa AID with no floor limit), written as a PAL would, then the lane. */
    private void openLane() throws Exception {
        byte[] ini = ("[AID:Defaults]\r\n40730=0826\r\n40755=E0F8C8\r\n40757=22\r\n40761=05\r\n40768=6000F0A001\r\n"
                + "40732=3132333435363738\r\n24362=0826\r\n[AID:Visa]\r\n40710=A0000000031010\r\n40731=0\r\n"
                + "10453288=DC4000A800\r\n10453289=0010000000\r\n10453290=DC4004F800\r\n10453284=0\r\n10453285=9F3704\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        // The settings file must be written and confirmed before the lane opens.
        driver.writeFile(new FileWriteRequest("EMV.INI", new ByteArrayInputStream(ini), ini.length, new HashMap<>()));
        awaitComplete(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE);
        driver.openLane();
        // Checks the state every 50 ms, at most 600 times, so for up to 30 s.
        for (int i = 0; i < 600 && driver.getState() != PoiDeviceState.OPEN; i++) {
            Thread.sleep(50);
        }
        // The queued events go into the assertion message, showing what happened if the lane never
        // opened.
        assertEquals(events.toString(), PoiDeviceState.OPEN, driver.getState());
    }

    /** A sale as poilib's lane manager runs it: the card data goes on unchanged, the host answers with the given status. */
    private PoiEvent sale(String amount, AuthorizationStatus host) throws Exception {
        // Each prompt is answered as it arrives; other events are skipped until an error or a
        // payment completion arrives.
        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal(amount))
                .setTransactionType(PaymentTransactionType.SALE).build());
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            PoiEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof PaymentStartedEvent) {
                // Lets the payment go on unchanged once it has started.
                driver.continuePayment(null);
            } else if (e instanceof AuthRequestEvent) {
                HostResponseData answer = new HostResponseData();
                answer.setStatus(host);
                // The reason code is 203 for a host decline and 100 for any other status; the
                // host-decline test expects that 203 back as the error code.
                answer.setReasonCode(host == AuthorizationStatus.ONLINE_DECLINE ? "203" : "100");
                driver.authorize(answer);
            } else if (e instanceof ErrorPoiEvent || e instanceof RequestCompletePoiEvent
                    && ((RequestCompletePoiEvent) e).getResultType() == RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE) {
                // && binds tighter than ||, so any ErrorPoiEvent ends the sale, while a
                // RequestCompletePoiEvent ends it only for PAYMENT_COMPLETE.
                return e;
            }
        }
        throw new AssertionError("no sale result; got " + events);
    }

    @Test
    public void emvContactSaleApprovedAndDeclined() throws Exception {
        openLane();
        // No presentCard call comes before this sale, and its card data reports icc entry and a
        // masked card number.
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("12.50", AuthorizationStatus.ONLINE_APPROVAL);
        FinalPaymentResult result = (FinalPaymentResult) approved.getData();
        assertEquals("icc", result.getData().getCardData().entryMode());
        assertEquals("476173******0119", result.getData().getCardData().maskedCardNumber());

        // the card declines an amount ending in 13 at its first generate AC
        ErrorPoiEvent declined = (ErrorPoiEvent) sale("20.13", AuthorizationStatus.ONLINE_APPROVAL);
        // A 20.13 sale ends in an ErrorPoiEvent with code 3126 even though the host answer is an
        // approval.
        assertEquals(3126, declined.getErrorCode());
        // the host declines: the card is told so and declines too
        assertEquals(203, ((ErrorPoiEvent) sale("12.50", AuthorizationStatus.ONLINE_DECLINE)).getErrorCode());
    }

    @Test
    public void emvContactlessSaleApprovedAndDeclined() throws Exception {
        openLane();
        // Presenting the card contactless makes the next sale report rfid entry.
        reader.presentCard(true);
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("8.00", AuthorizationStatus.ONLINE_APPROVAL);
        assertEquals("rfid", ((FinalPaymentResult) approved.getData()).getData().getCardData().entryMode());
        // An amount ending in 13 is declined here too, with the same code 3126 as on contact.
        assertEquals(3126, ((ErrorPoiEvent) sale("8.13", AuthorizationStatus.ONLINE_APPROVAL)).getErrorCode());
    }

    @Test
    public void offlineApprovalWhenTheHostIsDown() throws Exception {
        openLane();
        // no host: the POS approves offline (store and forward) and the card agrees (Y3)
        RequestCompletePoiEvent approved = (RequestCompletePoiEvent) sale("30.00", AuthorizationStatus.OFFLINE_APPROVAL);
        // The OFFLINE_APPROVAL status given to the driver comes back in the host data of the final
        // result.
        assertEquals(AuthorizationStatus.OFFLINE_APPROVAL, ((FinalPaymentResult) approved.getData()).getHostResponseData().getStatus());
    }

    @Test
    public void configuresTheReader() throws Exception {
        openLane();
        // A section:key name with its value; the reader stores it as a key=value line in
        // RAMCONFIG.INI under /HOST.
        driver.config(new ConfigWriteRequest("Main:ConfirmAmount", "1"));
        awaitComplete(RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE);
        assertTrue(reader.file("/HOST/RAMCONFIG.INI").contains("ConfirmAmount=1"));
    }

    @Test
    public void connectsAndReadsDeviceInfo() throws Exception {
        // No lane is opened; reading device info alone connects and fills the properties.
        driver.readDeviceInfo();
        awaitComplete(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE);

        // the version reply's fields, as the properties report them (serial numbers swapped on purpose)
        assertEquals("1.25.0-SI", properties.getFirmwareVersion());
        assertEquals("RS00000002", properties.getSerialNumber());
        assertEquals("RS00000001", properties.getSerialNumber2());
        assertEquals("RAM-STANDIN", properties.getProductName());
        // Initialize came first, as an empty command
        assertEquals(1, reader.commands().get(0).length);
    }

    @Test
    public void writesAFileToTheReader() throws Exception {
        // Device info is read before any file is written.
        driver.readDeviceInfo();
        awaitComplete(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE);

        byte[] content = "[Settings]\nlanguage=en\n".getBytes(StandardCharsets.US_ASCII);
        driver.writeFile(new FileWriteRequest("PROMPT.TXT", new ByteArrayInputStream(content), content.length, new HashMap<>()));
        awaitComplete(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE);

        // The reader keeps the file under /HOST with its content unchanged.
        assertEquals("[Settings]\nlanguage=en\n", reader.file("/HOST/PROMPT.TXT"));
        // More than five commands reach the reader across the device-info read and the file write.
        assertTrue(reader.commands().size() > 5);
    }
}

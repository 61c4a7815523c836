package com.valrefen.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.FileWriteRequest;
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
            super(new RamMessageDebugLogger(true));
            this.in = in;
        }

        @Override
        public int readIntoBuffer() throws IOException {
            return in.read(getReadBuffer());
        }

        @Override
        public void closeInternal() throws IOException {
            in.close();
        }
    }

    private final LinkedBlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
    private RamReaderStandIn reader;
    private PoiDeviceDriver driver;
    private final IpRamDeviceProperties properties = new IpRamDeviceProperties("127.0.0.1", "6000");

    @Before
    public void connect() throws IOException {
        PipedInputStream readerIn = new PipedInputStream(65536);
        PipedOutputStream driverOut = new PipedOutputStream(readerIn);
        PipedInputStream driverIn = new PipedInputStream(65536);
        PipedOutputStream readerOut = new PipedOutputStream(driverIn);
        reader = new RamReaderStandIn(readerIn, readerOut).start();
        RamChannel channel = new RamChannel(new StreamInput(driverIn),
                new RamOutputMessageHandler(driverOut, new RamMessageDebugLogger(false)), 3000);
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
        driver.attachEventListener(events::add, true);
    }

    private RequestCompletePoiEvent awaitComplete(RequestCompletePoiEvent.ResultType type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            PoiEvent e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e instanceof RequestCompletePoiEvent && ((RequestCompletePoiEvent) e).getResultType() == type) {
                return (RequestCompletePoiEvent) e;
            }
        }
        throw new AssertionError("no " + type + " event; got " + events);
    }

    @Test
    public void connectsAndReadsDeviceInfo() throws Exception {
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
        driver.readDeviceInfo();
        awaitComplete(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE);

        byte[] content = "[Settings]\nlanguage=en\n".getBytes(StandardCharsets.US_ASCII);
        driver.writeFile(new FileWriteRequest("PROMPT.TXT", new ByteArrayInputStream(content), content.length, new HashMap<>()));
        awaitComplete(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE);

        assertEquals("[Settings]\nlanguage=en\n", reader.file("/HOST/PROMPT.TXT"));
        assertTrue(reader.commands().size() > 5);
    }
}

package com.valrefen.upp.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.LaneStatusListener;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.SimpleLaneManager;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.PoiEventType;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.upp.UnitDataResponse;
import com.valrefen.upp.standin.UppReaderStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The UPP reader jobs as the lane manager drives them, against the reader stand-in on 127.0.0.1. */
public class UppIpLaneTest {

    private UppReaderStandIn reader;
    private SimpleLaneManager lanes;
    private PoiDeviceDriver driver;
    private final BlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
    private final CountDownLatch opened = new CountDownLatch(1);

    @Before
    public void openLane() throws Exception {
        reader = new UppReaderStandIn();
        Logger logger = new Logger(LogLevel.VERBOSE) {
            @Override protected void printLog(LogLevel level, String message) {
                System.out.println("[upp] " + level + " " + message);
            }
        };
        UppIpDevice device = new UppIpDevice(new UppIpDeviceProperties("127.0.0.1", String.valueOf(reader.getPort())), logger);
        lanes = new SimpleLaneManager(1);
        lanes.setLaneStatusListener(new LaneStatusListener<Integer>() {
            @Override public void onLaneOpened(Integer laneId) { opened.countDown(); }
            @Override public void onLaneClosed(Integer laneId) { }
        });
        driver = device.getDeviceDriver();
        driver.setLogger(logger);
        int lane = lanes.attachLane(driver);
        lanes.setLaneListener(lane, false, events::add);
        driver.openLane();
        assertTrue("lane opened", opened.await(20, TimeUnit.SECONDS));
    }

    @After
    public void close() throws Exception {
        reader.close();
    }

    private PoiEvent next(PoiEventType type) throws InterruptedException {
        while (true) {
            PoiEvent e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type + " event", e);
            if (e.getType() == type || e.getType() == PoiEventType.REQUEST_FAILED) {
                return e;
            }
        }
    }

    @Test
    public void connectReadsUnitDataAndHealthCheck() throws Exception {
        UnitDataResponse unit = (UnitDataResponse) driver.getUnderlyingDevice().getProperties().getExtraDeviceData();
        assertEquals("UPPSTANDIN", unit.getTerminalId());
        assertEquals("15.0.12", driver.getUnderlyingDevice().getProperties().getFirmwareVersion());
        assertTrue(driver.getUnderlyingDevice().getFeatures().supportsSignatureCapture());
        assertTrue(reader.getReceivedIds().contains("08"));
    }
}

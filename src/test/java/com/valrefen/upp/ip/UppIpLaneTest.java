/*
 * Drives a UppIpDevice's driver through a SimpleLaneManager against a UppReaderStandIn listening
 * on a local port. Before each test the driver is attached as a lane and its events are fed into a
 * queue. The lane is then opened, and setup waits on a latch until onLaneOpened fires. After each
 * test the reader is closed. Each test issues a driver request and takes events with next or
 * complete until the wanted type, or REQUEST_FAILED, arrives. It then checks the result or what
 * the reader recorded. A few tests call UPP parsing classes directly on hand-made bytes.
 */
package com.valrefen.upp.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardEncryptionMode;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigReadResult;
import com.valrefen.poilib.FileWriteRequest;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.LaneStatusListener;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.SigCapRequest;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.SimpleLaneManager;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.PoiEventType;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.sigcap.SigCapData;
import com.valrefen.poilib.sigcap.SigCapDriver;
import com.valrefen.poilib.sigcap.SigCapResponse;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.UnitDataResponse;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppRawCardData;
import com.valrefen.upp.sigcap.UppSigCapData;
import com.valrefen.upp.standin.UppReaderStandIn;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * onLaneOpened counts this latch down, and setup waits on it for up to 20 seconds.
     */
    private final CountDownLatch opened = new CountDownLatch(1);

    @Before
    public void openLane() throws Exception {
        reader = new UppReaderStandIn();
        // Log lines are printed to standard output with an "[upp]" prefix.
        Logger logger = new Logger(LogLevel.INFO) {
            @Override protected void printLog(LogLevel level, String message) {
                System.out.println("[upp] " + level + " " + message);
            }
        };
        // The device is given the host and the reader's port, both as strings.
        UppIpDevice device = new UppIpDevice(new UppIpDeviceProperties("127.0.0.1", String.valueOf(reader.getPort())), logger);
        lanes = new SimpleLaneManager(1);
        lanes.setLaneStatusListener(new LaneStatusListener<Integer>() {
            @Override public void onLaneOpened(Integer laneId) { opened.countDown(); }
            @Override public void onLaneClosed(Integer laneId) { }
        });
        driver = device.getDeviceDriver();
        driver.setLogger(logger);
        // attachLane returns the lane id, which is needed to register the event listener.
        int lane = lanes.attachLane(driver);
        lanes.setLaneListener(lane, false, events::add);
        // openLane returns before the lane is open, so the latch wait below is what makes each
        // test start on an open lane.
        driver.openLane();
        assertTrue("lane opened", opened.await(20, TimeUnit.SECONDS));
    }

    @After
    public void close() throws Exception {
        reader.close();
    }

    private PoiEvent next(PoiEventType type) throws InterruptedException {
        while (true) {
            // Each event is awaited for up to 20 seconds, and assertNotNull fails on a timeout.
            // Events of other types are dropped. REQUEST_FAILED also stops the loop, so a failure
            // is returned rather than skipped.
            PoiEvent e = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type + " event", e);
            if (e.getType() == type || e.getType() == PoiEventType.REQUEST_FAILED) {
                return e;
            }
        }
    }

    @Test
    public void connectReadsUnitDataAndHealthCheck() throws Exception {
        // The extra device data is the UnitDataResponse read while the lane opened.
        UnitDataResponse unit = (UnitDataResponse) driver.getUnderlyingDevice().getProperties().getExtraDeviceData();
        assertEquals("UPPSTANDIN", unit.getTerminalId());
        assertEquals("15.0.12", driver.getUnderlyingDevice().getProperties().getFirmwareVersion());
        assertTrue(driver.getUnderlyingDevice().getFeatures().supportsSignatureCapture());
        // The reader records the id of every message it got, and "08" was among those sent while
        // opening.
        assertTrue(reader.getReceivedIds().contains("08"));
    }

    /**
     * Asserts the event is REQUEST_COMPLETE, so a returned REQUEST_FAILED fails here with its
     * text. Then checks the result type and returns the data as whatever type the caller assigns
     * it to.
     */
    private <T> T complete(RequestCompletePoiEvent.ResultType type) throws InterruptedException {
        PoiEvent e = next(PoiEventType.REQUEST_COMPLETE);
        assertEquals(e.toString(), PoiEventType.REQUEST_COMPLETE, e.getType());
        RequestCompletePoiEvent done = e.getValue();
        assertEquals(type, done.getResultType());
        return done.getData();
    }

    @Test
    public void configReadGivesTheReaderSettings() throws Exception {
        // The results come back in request order: "7_44" reads "840" and "91_1" reads "2".
        driver.readConfig(new ConfigReadRequest(new ArrayList<>(Arrays.asList("7_44", "91_1"))));
        ConfigReadResult result = complete(RequestCompletePoiEvent.ResultType.READ_CONFIG_COMPLETE);
        assertTrue(result.didReadSucceed());
        assertEquals("840", result.getData()[0].getValue());
        assertEquals("2", result.getData()[1].getValue());
    }

    @Test
    public void fileWriteArrivesWhole() throws Exception {
        byte[] file = new byte[20000];
        // i*31 truncated to a byte gives content that changes from byte to byte, so a lost or
        // misplaced chunk changes what is compared.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 31);
        }
        driver.writeFile(new FileWriteRequest("PROMO.TXT", new ByteArrayInputStream(file), file.length, null));
        complete(RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE);
        // The reader reassembles the file under its name, and all 20000 bytes must match.
        assertArrayEquals(file, reader.getFile("PROMO.TXT"));
    }

    @Test
    public void tipPromptGivesTheChosenPercentOfTheBase() throws Exception {
        // The percentages are 18, 15 and 20 on a base of 40.00. The reader's choice gives 6.00,
        // which is 15% of 40.00.
        driver.promptForTip(new PromptForTipRequest(18, 15, 20, new BigDecimal("40.00")));
        BigDecimal tip = complete(RequestCompletePoiEvent.ResultType.TIP_COMPLETE);
        // BigDecimal.equals compares scale too, so the tip must be exactly "6.00", not "6".
        assertEquals(new BigDecimal("6.00"), tip);
    }

    @Test
    public void tipOnAHalfCentRoundsUp() throws Exception {
        // 15% of 10.90 is 1.635
        driver.promptForTip(new PromptForTipRequest(15, 18, 20, new BigDecimal("10.90")));
        BigDecimal tip = complete(RequestCompletePoiEvent.ResultType.TIP_COMPLETE);
        // 1.635 rounded half up at two decimals is 1.64.
        assertEquals(new BigDecimal("1.64"), tip);
    }

    @Test
    public void signatureIsReadBack() throws Exception {
        ((SigCapDriver) driver).sigCap(new SigCapRequest.SigCapRequestBuilder().promptIndex(120).build());
        // Prompt index 120. The signature read back is 101 wide and 120 high.
        SigCapResponse response = complete(RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE);
        SigCapData sig = response.getSCD1Data();
        assertEquals(101, sig.getWidth());
        assertEquals(120, sig.getHeight());
    }

    @Test
    public void signatureCutShortIsSuspect() throws Exception {
        ((SigCapDriver) driver).sigCap(new SigCapRequest.SigCapRequestBuilder().promptIndex(120).build());
        SigCapResponse response = complete(RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE);
        // A whole signature from the reader is not marked suspect.
        assertFalse(response.getSCD1Data().isSuspect());
        // a segment start, one point, then the pen lifted two bytes into the next point
        byte[] cut = {0x60, 0x20, 0x20, 0x20, 0x22, 0x20, 0x70};
        // parseSigCapData is called directly on the seven bytes, with no reader involved.
        assertTrue(UppSigCapData.parseSigCapData(cut).isSuspect());
    }

    @Test
    public void keyedEntryKeepsTrack2CutAtTheSeparator() {
        UppRawCardData swiped = new UppRawCardData(
                "B5413330089010434^CARD/TEST^2711101\u001C5413330089010434=2711101".getBytes(StandardCharsets.US_ASCII));
        // The raw data holds a track 1, a 0x1C separator, then track 2 "5413330089010434=2711101".
        // Under manual entry only the part before '=' is kept as track 2.
        UppCardData keyed = new UppCardData(swiped, PoiCardType.GIFT_CARD, CardSourceByte.MANUAL_ENTRY);
        assertEquals("5413330089010434", keyed.rawCardData().getTrack2Data());
    }

    @Test
    public void swipedCardIsRead() throws Exception {
        // The reader is primed with a swipe of this PAN and expiry, which the next cardRead reads.
        reader.presentCard(UppReaderStandIn.Entry.SWIPE, "5413330089010434", "2711");
        driver.cardRead(new CardReadOptions());
        UppRawCardData card = complete(RequestCompletePoiEvent.ResultType.CARD_DATA);
        // A swiped card comes back as ONGUARD, with the four-digit expiry it was swiped with.
        assertEquals(CardEncryptionMode.ONGUARD, card.getEncryptionMode());
        assertEquals("2711", card.getExpirationDate());
    }

    @Test
    public void swipedSaleFailingMod10EndsWithItsError() throws Exception {
        // This PAN differs from the valid one only in its last digit, so it fails the mod 10
        // check. The sale ends in REQUEST_FAILED with code 3127.
        reader.presentCard(UppReaderStandIn.Entry.SWIPE, "5413330089010435", "2711");
        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal("12.34"))
                .setTransactionType(PaymentTransactionType.SALE).build());
        PoiEvent e = next(PoiEventType.REQUEST_FAILED);
        assertEquals(3127, ((ErrorPoiEvent) e).getErrorCode());
    }

    /**
     * Null unless a test sets it before chipSale, which passes it on in the host response.
     */
    private OfflineApprovalRule offlineRule;

    /**
     * Presents a chip card, begins a sale and continues at PAYMENT_START. It checks the amount in
     * the authorization request, answers it with hostAnswer, and returns the next REQUEST_COMPLETE
     * or REQUEST_FAILED.
     */
    private PoiEvent chipSale(String amount, AuthorizationStatus hostAnswer) throws Exception {
        reader.presentCard(UppReaderStandIn.Entry.CHIP, "4761739001010119", "2812");
        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal(amount))
                .setTransactionType(PaymentTransactionType.SALE).build());
        assertEquals(PoiEventType.PAYMENT_START, next(PoiEventType.PAYMENT_START).getType());
        driver.continuePayment(null);
        PoiEvent auth = next(PoiEventType.AUTHORIZE);
        assertEquals(auth.toString(), PoiEventType.AUTHORIZE, auth.getType());
        PaymentData request = ((AuthRequestEvent) auth).getData();
        // Tag 9F02 holds the amount as twelve digits in cents, so 12.34 is "000000001234". This
        // only holds for "12.34", the amount every caller passes.
        assertEquals("000000001234", request.getTagMap().get(0x9F02).getTextValue());
        HostResponseData host = new HostResponseData();
        host.setStatus(hostAnswer);
        // Approval sends decision "A" and reason "100". Anything else sends "D" and "205", which
        // chipSaleDeclinedByTheHost expects as the error code.
        host.setDecision(hostAnswer == AuthorizationStatus.ONLINE_APPROVAL ? "A" : "D");
        host.setReasonCode(hostAnswer == AuthorizationStatus.ONLINE_APPROVAL ? "100" : "205");
        host.setMessage(hostAnswer.name());
        host.setOfflineApprovalRule(offlineRule);
        driver.authorize(host);
        return next(PoiEventType.REQUEST_COMPLETE);
    }

    @Test
    public void chipSaleApproved() throws Exception {
        PoiEvent e = chipSale("12.34", AuthorizationStatus.ONLINE_APPROVAL);
        assertEquals(e.toString(), PoiEventType.REQUEST_COMPLETE, e.getType());
        FinalPaymentResult result = ((RequestCompletePoiEvent) e).getData();
        // Tag 0x1003 in the final data carries the decision "A", and the amount comes back as
        // 12.34.
        assertEquals("A", result.getData().getTagMap().get(0x1003).getTextValue());
        assertEquals(new BigDecimal("12.34"), result.getData().getTransactionAmount());
    }

    @Test
    public void chipSaleApprovedOfflineWhenTheCardApprovesUnderTheUkRule() throws Exception {
        // Set before chipSale, so the host answer carries the UK rule along with OFFLINE_APPROVAL.
        offlineRule = OfflineApprovalRule.UK;
        PoiEvent e = chipSale("12.34", AuthorizationStatus.OFFLINE_APPROVAL);
        assertEquals(e.toString(), PoiEventType.REQUEST_COMPLETE, e.getType());
        assertEquals("A", ((FinalPaymentResult) ((RequestCompletePoiEvent) e).getData()).getData().getTagMap().get(0x1003).getTextValue());
    }

    @Test
    public void chipSaleDeclinedByTheHost() throws Exception {
        PoiEvent e = chipSale("12.34", AuthorizationStatus.ONLINE_DECLINE);
        assertEquals(PoiEventType.REQUEST_FAILED, e.getType());
        assertEquals(205, ((ErrorPoiEvent) e).getErrorCode());
    }
}

/*
 * Drives the store-and-forward path against a FreewayHostStandIn started on a local URL. setUp
 * builds fresh FreewayApi and StoreAndForward instances, makes one accepted online sale and waits
 * until the SAF metadata records it. Tests then stop and restart the host to switch between a
 * reachable and an unreachable one. They check what is stored, what the ReplayEngine sends and
 * which reversals the host sees. The sale helper keeps the last RequestBundle in a field, and the
 * tests reuse it to finalize or reverse that sale.
 */
package com.valrefen.network.saf.safdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrefen.network.freeway.FreewayApiFactory;
import com.valrefen.network.freeway.FreewayConfig;
import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;
import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.StoreAndForward;
import com.valrefen.network.standin.FreewayHostStandIn;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Store and forward: a host that can't be reached, offline approval, replay, reversal queue. */
@RunWith(RobolectricTestRunner.class)
public class SafJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The default offline rules, used both when storing and when replaying.
     */
    private final OfflineConfig offline = new OfflineConfig.Builder().build();
    private FreewayHostStandIn host;
    private FreewayConfig config;
    private StoreAndForward saf;
    private FreewayApi api;

    @Before
    public void setUp() throws Exception {
        // the device's free space, which the offline rules check (1 GB)
        ShadowStatFs.registerStats(context.getFilesDir(), 262144, 262144, 262144);
        // start returns the host, so its URL is known before the config is built.
        host = new FreewayHostStandIn().start();
        config = FreewayConfig.builder().freewayServiceUrl(host.url()).storeID("S1").terminalID("T1").build();
        // Both factories are cleared so that this test gets an API and a database of its own, not
        // ones left over from an earlier test.
        FreewayApiFactory.clearInstance();
        SafDatabaseFactory.clearInstance(); // a fresh database in this test's data directory
        saf = StoreAndForwardFactory.create(context, offline);
        api = FreewayApiFactory.create(saf, 3000);
        // one sale online first: offline approval needs a successful online authorization
        assertEquals("ACCEPT", sale("10.00", new DefaultFreewayErrorCallbacks()).decision());
        // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as the timestamp
        // leaves -1. If it never changes, setUp goes on without failing.
        for (int i = 0; i < 50 && saf.getSafMetadata().getLastSuccessfulOnlineRequestTimestamp() == -1; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        // Only the host is stopped here; setUp replaces the SAF database before the next test.
        host.stop();
        FreewayApiFactory.clearInstance();
    }

    /**
     * Set by every sale call before the request is made, so it holds the bundle even when the
     * request fails.
     */
    private RequestBundle lastBundle;

    private TransactionResponse sale(String amount, FreewayErrorCallbacks callbacks) throws Exception {
        SaleRequestBuilder builder = new SaleRequestBuilder().config(config)
                .purchaseTotals(PurchaseTotals.builder().chargeAmount(new BigDecimal(amount)).build());
        // The bundle carries the builder's URL, the built request and a PosSyncId for store S1 and
        // terminal T1, matching the config.
        lastBundle = new RequestBundle(builder.url(), builder.build(), new PosSyncId("S1", "T1"));
        return api.makeRequest(lastBundle, callbacks);
    }

    @Test
    public void unreachableHostStoresOfflineThenReplayEngineForwards() throws Exception {
        host.stop();
        // With SafFreewayErrorCallbacks an unreachable host ends in an offline approval: the
        // response is ACCEPT and is marked offline.
        TransactionResponse offlineSale = sale("20.00", new SafFreewayErrorCallbacks());
        assertEquals("ACCEPT", offlineSale.decision());
        assertTrue(OfflineUtils.isOfflineRequest(offlineSale));
        // After finalizing, the offline sale is counted as one record pending replay.
        api.finalizeTransaction(lastBundle, offlineSale);
        assertEquals(1, saf.getSafRecordCounts().getPendingReplay());

        host.start();
        // The request count before replay, so exactly one new request can be attributed to it.
        int before = host.requests.size();
        ReplayEngine engine = ReplayEngineFactory.create(context, api);
        assertEquals(SafCompletionStatus.SAFCS_PENDING, engine.getReplayStatusById(offlineSale.requestId()).getCompletionStatus());
        engine.playOfflineRequests(offline);
        // The one replayed request carries the stored 20.00 amount.
        assertEquals(before + 1, host.requests.size());
        assertTrue(host.requests.get(before).contains("<chargeAmount>20.00</chargeAmount>"));
        assertEquals(0, saf.getSafRecordCounts().getPendingReplay());
        assertEquals(1, saf.getSafRecordCounts().getReplayComplete());
        assertEquals(SafCompletionStatus.SAFCS_COMPLETE, engine.getReplayStatusById(offlineSale.requestId()).getCompletionStatus());
    }

    @Test
    public void replayedReversalDoesNotStopTheReplayRun() throws Exception {
        // a reversal of the online sale stored for replay, then an offline sale behind it
        RequestBundle reversal = lastBundle;
        // This flags the bundle object that lastBundle points to; the next sale replaces
        // lastBundle, so the reversal keeps its own reference.
        reversal.setReversal(true);
        saf.storeReversalForExecution(reversal);
        host.stop();
        TransactionResponse offlineSale = sale("20.00", new SafFreewayErrorCallbacks());
        api.finalizeTransaction(lastBundle, offlineSale);

        host.start();
        ReplayEngine engine = new ReplayEngineImpl(context, api); // the factory keeps the first test's engine
        ((SafMetadataInternal) saf.getSafMetadata()).updateLastSafReplayTimestamp(-1); // no earlier test's replay timer
        engine.playOfflineRequests(offline);
        // The reversal reaches the host during the run, and the offline sale queued behind it is
        // still completed.
        assertEquals(1, host.reversedPosSyncIds.size());
        assertEquals(SafCompletionStatus.SAFCS_COMPLETE, engine.getReplayStatusById(offlineSale.requestId()).getCompletionStatus());
        assertTrue(saf.getSafMetadata().getLastSafReplayShortCircuitTimestamp() <= System.currentTimeMillis());
    }

    @Test
    public void reversalQueuedWhileUnreachableIsSentBeforeTheNextRequest() throws Exception {
        host.stop();
        // With the default callbacks an unreachable host gives FAILURE instead of an offline
        // approval.
        assertEquals("FAILURE", sale("30.00", new DefaultFreewayErrorCallbacks()).decision());
        String lost = lastBundle.getPosSyncId().toString();
        host.start();
        // Restarting the host sends nothing by itself; the queued reversal waits for the next
        // request.
        assertTrue(host.reversedPosSyncIds.isEmpty());
        sale("31.00", new DefaultFreewayErrorCallbacks());
        // The first reversal the host sees carries the lost sale's PosSyncId, sent along with the
        // 31.00 sale.
        assertEquals(lost, host.reversedPosSyncIds.get(0));
    }
}

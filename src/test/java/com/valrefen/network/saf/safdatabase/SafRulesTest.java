/*
 * Tests store and forward against a real SafDatabase on the Robolectric file system, with an
 * OfflineConfig capped at two offline records. OfflineUtils.shouldSaveOffline takes the request,
 * the config and the store's metadata, record counts and offline total. The text of its result
 * says whether the request may be stored, and if not, why. Records saved through storeForExecution
 * are then locked and unlocked through the database from SafDatabaseFactory, and the pending and
 * complete counts are checked after each step.
 */
package com.valrefen.network.saf.safdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.builders.AuthorizationRequestBuilder;
import com.valrefen.network.freeway.builders.RefundRequestBuilder;
import com.valrefen.network.freeway.builders.RequestBuilder;
import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.math.BigDecimal;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The rules store and forward rests on: offline approval, record locking, record counts. */
@RunWith(RobolectricTestRunner.class)
public class SafRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Two slots, so the third offline sale in recordCountsCapAndLocking is refused.
     */
    private final OfflineConfig config = new OfflineConfig.Builder().maxOfflineRecords(2).build();
    private StoreAndForward saf;

    @Before
    public void setUp() {
        // Registers the files directory with 262144 blocks in total, all of them free and
        // available, so StatFs reports that figure for it.
        ShadowStatFs.registerStats(context.getFilesDir(), 262144, 262144, 262144);
        SafDatabaseFactory.clearInstance(); // a fresh database in this test's data directory
        saf = StoreAndForwardFactory.create(context, config);
    }

    private static TransactionRequest request(RequestBuilder builder) {
        return builder.build();
    }

    private static PurchaseTotals totals(String amount) {
        return PurchaseTotals.builder().chargeAmount(new BigDecimal(amount)).build();
    }

    private String refusal(TransactionRequest request) {
        // The decision is read through its toString, and tests match on substrings of that text,
        // such as shouldSaveOffline=true or a refusal reason.
        return OfflineUtils.shouldSaveOffline(request, config, saf.getSafMetadata(), saf.getSafRecordCounts(),
                saf.getOfflineTransactionAmount()).toString();
    }

    private void storeOffline(String amount) throws Exception {
        // Builds a sale with no config; the record is only stored here, never sent.
        RequestBundle bundle = new RequestBundle(new URL("http://127.0.0.1:9/"),
                request(new SaleRequestBuilder().purchaseTotals(totals(amount))), new PosSyncId("S1", "T1"));
        // Stores the bundle with the offline response made for it; each call adds one
        // pending-replay record, as the count of 2 below shows.
        saf.storeForExecution(bundle, saf.createOfflineResponse(bundle, null, false));
    }

    @Test
    public void offlineApprovalRules() {
        TransactionRequest small = request(new SaleRequestBuilder().purchaseTotals(totals("20.00")));
        // Each test gives this notice before asking for offline approval.
        saf.completedSuccessfulOnlineRequestNotification();

        // 20.00 is accepted for offline storage, while 150.01 is over the offline floor limit.
        assertTrue(refusal(small).contains("shouldSaveOffline=true"));
        assertTrue(refusal(request(new SaleRequestBuilder().purchaseTotals(totals("150.01")))).contains("above offline floor limit"));
        // A 500.00 refund is still accepted, so the floor limit that stops the 150.01 sale does
        // not stop this refund.
        assertTrue(refusal(request(new RefundRequestBuilder().purchaseTotals(totals("500.00")))).contains("shouldSaveOffline=true"));
        // A zero-amount authorization is refused with a reason of its own.
        assertTrue(refusal(request(new AuthorizationRequestBuilder().purchaseTotals(totals("0.00")))).contains("$0.00 auth verify"));
        // Takes a 5.00 sale and swaps in a debit card through toBuilder; it is refused because
        // only credit may go offline.
        TransactionRequest debit = request(new SaleRequestBuilder().purchaseTotals(totals("5.00"))).toBuilder()
                .card(CardData.builder().cardType(CardType.DEBIT).build()).build();
        assertTrue(refusal(debit).contains("Only credit available"));
    }

    @Test
    public void recordCountsCapAndLocking() throws Exception {
        saf.completedSuccessfulOnlineRequestNotification();
        storeOffline("10.00");
        storeOffline("11.00");
        // The two sales fill both slots of maxOfflineRecords.
        assertEquals(2, saf.getSafRecordCounts().getPendingReplay());
        // A third request, even for 1.00, finds no slot left.
        assertTrue(refusal(request(new SaleRequestBuilder().purchaseTotals(totals("1.00")))).contains("no more record slots"));

        SafDatabase db = SafDatabaseFactory.create(context);
        // Record id 1 exists after the two stores; locking it returns a handle that the unlock
        // must present.
        BundledSafResponse locked = db.lockRecord(1);
        assertEquals(SafErrorCode.NO_ERROR, locked.getSafErrorCode());
        assertNotNull(locked.getLockHandle());
        // A second lock on a record that is already locked fails, and an id with no record gives
        // not-found.
        assertEquals(SafErrorCode.SAF_ERROR_RECORD_LOCKED, db.lockRecord(1).getSafErrorCode());
        assertEquals(SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND, db.lockRecord(99).getSafErrorCode());

        SafReplayResultData done = new SafReplayResultData();
        // The replay result marks the record as completed online, with the host's request id and
        // response bytes.
        done.setResponseStatus(SafResponseStatus.SAFRS_ONLINE_COMPLETE);
        done.setRealRequestId("7000000000000001");
        done.setResponseData("<SubmitResponse/>".getBytes());
        assertEquals(SafErrorCode.NO_ERROR, db.unlockRecord(1, locked.getLockHandle(), done));
        // Unlocking with that result moves one record from pending replay to replay complete: 2
        // pending becomes 1 pending and 1 complete.
        assertEquals(1, saf.getSafRecordCounts().getPendingReplay());
        assertEquals(1, saf.getSafRecordCounts().getReplayComplete());
        // A completed record can no longer be locked.
        assertFalse(db.lockRecord(1).getSafErrorCode() == SafErrorCode.NO_ERROR);
    }
}

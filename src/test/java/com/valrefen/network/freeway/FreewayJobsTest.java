/*
 * Runs each Freeway request type end to end. Every test builds a request with a builder, wraps it
 * in a RequestBundle and sends it through the FreewayApi from FreewayApiFactory to a
 * FreewayHostStandIn on a local URL, then checks the decision and response data. Capture,
 * adjustment and follow-up first run an authorization and pass on its request id, and the void
 * test uses the id of a sale. The host accepts with ACCEPT and refuses with REJECT or a reason
 * code, and the tests assert these values as given.
 */
package com.valrefen.network.freeway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.network.freeway.builders.AdjustmentRequestBuilder;
import com.valrefen.network.freeway.builders.AuthorizationRequestBuilder;
import com.valrefen.network.freeway.builders.CaptureRequestBuilder;
import com.valrefen.network.freeway.builders.DccRateRequestBuilder;
import com.valrefen.network.freeway.builders.EodRequestBuilder;
import com.valrefen.network.freeway.builders.FollowupRequestBuilder;
import com.valrefen.network.freeway.builders.InquiryRequestBuilder;
import com.valrefen.network.freeway.builders.RefundRequestBuilder;
import com.valrefen.network.freeway.builders.RequestBuilder;
import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.builders.TokenCreationRequestBuilder;
import com.valrefen.network.freeway.builders.VoidRequestBuilder;
import com.valrefen.network.freeway.models.AdjustmentRequestData;
import com.valrefen.network.freeway.models.DccRateRequestData;
import com.valrefen.network.freeway.models.EodRequestData;
import com.valrefen.network.freeway.models.TokenCreationRequestData;
import com.valrefen.network.freeway.models.VoidRequestData;
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.saf.safdatabase.StoreAndForwardFactory;
import com.valrefen.network.standin.FreewayHostStandIn;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Freeway jobs through FreewayApiImpl against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreewayJobsTest {
    /**
     * Started before each test and stopped after it; its url() becomes the service URL in config.
     */
    private FreewayHostStandIn host;
    private FreewayApi api;
    /**
     * Its store and terminal ids match the PosSyncId in bundle(); it is handed to each builder,
     * not to the api.
     */
    private FreewayConfig config;

    @Before
    public void setUp() throws Exception {
        host = new FreewayHostStandIn().start();
        config = FreewayConfig.builder().freewayServiceUrl(host.url()).storeID("S1").terminalID("T1").esKey("secret").build();
        // Cleared before create and again in tearDown, so the factory's state does not carry from
        // one test to the next.
        FreewayApiFactory.clearInstance();
        // Store and forward gets the Robolectric application context and a default OfflineConfig;
        // each request's URL travels in its own RequestBundle.
        api = FreewayApiFactory.create(StoreAndForwardFactory.create(RuntimeEnvironment.getApplication(),
                new OfflineConfig.Builder().build()), 5000);
    }

    @After
    public void tearDown() {
        host.stop();
        FreewayApiFactory.clearInstance();
    }

    private RequestBundle bundle(RequestBuilder builder) {
        // The builder supplies both the URL and the request body; the PosSyncId repeats the store
        // and terminal ids used in config.
        return new RequestBundle(builder.url(), builder.build(), new PosSyncId("S1", "T1"));
    }

    private TransactionResponse send(RequestBuilder builder) throws Exception {
        // Uses the default error callbacks; the tests read only the returned response.
        return api.makeRequest(bundle(builder), new DefaultFreewayErrorCallbacks());
    }

    private static PurchaseTotals totals(String amount) {
        return PurchaseTotals.builder().chargeAmount(new BigDecimal(amount)).build();
    }

    private SaleRequestBuilder sale(String amount) {
        return new SaleRequestBuilder().config(config).purchaseTotals(totals(amount));
    }

    /**
     * Fails the test unless the host accepts, then returns the request id that follow-on requests
     * reference.
     */
    private String authorize(String amount) throws Exception {
        TransactionResponse auth = send(new AuthorizationRequestBuilder().config(config).purchaseTotals(totals(amount)));
        assertEquals("ACCEPT", auth.decision());
        return auth.requestId();
    }

    @Test
    public void authorizationThenCapture() throws Exception {
        String id = authorize("20.00");
        // Captures the authorized id for the same amount; the capture data echoes 20.00 back.
        TransactionResponse capture = send(new CaptureRequestBuilder().config(config).requestId(id).purchaseTotals(totals("20.00")));
        assertEquals("ACCEPT", capture.decision());
        assertEquals("20.00", capture.captureResponseData().amount());
    }

    @Test
    public void adjustmentOfAnAuthorization() throws Exception {
        String id = authorize("30.00");
        // Adjusts a 30.00 authorization to 35.00 by referring to its request id.
        AdjustmentRequestData data = AdjustmentRequestData.builder(config, id, totals("35.00")).build();
        assertEquals("ACCEPT", send(new AdjustmentRequestBuilder().config(config).adjustmentRequest(data)).decision());
    }

    @Test
    public void followUpOfAnAuthorization() throws Exception {
        String id = authorize("5.00");
        assertEquals("ACCEPT", send(new FollowupRequestBuilder().config(config).requestId(id)).decision());
    }

    @Test
    public void refund() throws Exception {
        // A refund needs no earlier transaction; the credit data echoes 8.25.
        TransactionResponse refund = send(new RefundRequestBuilder().config(config).purchaseTotals(totals("8.25")));
        assertEquals("ACCEPT", refund.decision());
        assertEquals("8.25", refund.creditResponseData().amount());
    }

    @Test
    public void voidOfAnApprovedSaleOnceAndUnknownReferenceRefused() throws Exception {
        String id = send(sale("14.00")).requestId();
        // Built once and sent twice, so both sends carry the same sale id.
        VoidRequestBuilder voidOf = new VoidRequestBuilder().config(config).voidRequest(new VoidRequestData()).requestId(id);
        TransactionResponse voided = send(voidOf);
        assertEquals("ACCEPT", voided.decision());
        assertEquals(id, voided.voidResponseData().prevRequestID());
        // The second send voids an id that is already voided, and the host answers with reason
        // code 102 instead of an accept.
        assertEquals(Integer.valueOf(102), send(voidOf).reasonCode());
    }

    @Test
    public void inquiry() throws Exception {
        assertEquals("ACCEPT", send(new InquiryRequestBuilder().config(config)).decision());
    }

    @Test
    public void tokenCreation() throws Exception {
        TransactionResponse token = send(new TokenCreationRequestBuilder().config(config)
                .tokenCreateRequest(TokenCreationRequestData.builder().type("MULTI_USE").build()));
        // Only the token's TK prefix is asserted.
        assertTrue(token.tokenInformation().token().startsWith("TK"));
    }

    @Test
    public void dccRate() throws Exception {
        TransactionResponse rate = send(new DccRateRequestBuilder().config(config)
                .dccRateRequestData(new DccRateRequestData("411111", new BigDecimal("10.00"))));
        // For a 10.00 request the host quotes a foreign amount of 11.00, compared as a plain
        // string, so scale and notation must match exactly.
        assertEquals("11.00", rate.dccResponseData().foreignAmount().toPlainString());
    }

    @Test
    public void endOfDay() throws Exception {
        // End of day is sent with a null property and is still expected to be accepted.
        assertEquals("ACCEPT", send(new EodRequestBuilder().config(config).eodRequest(EodRequestData.property(null))).decision());
    }

    @Test
    public void saleApprovedUnderTheLimitDeclinedFromIt() throws Exception {
        // 12.50 is approved and carries an authorization code, while 1000.00 below is rejected
        // with reason code 203.
        TransactionResponse ok = send(sale("12.50"));
        assertEquals("ACCEPT", ok.decision());
        assertNotNull(ok.authResponseData().authorizationCode());
        TransactionResponse no = send(sale("1000.00"));
        assertEquals("REJECT", no.decision());
        assertEquals(Integer.valueOf(203), no.reasonCode());
    }
}

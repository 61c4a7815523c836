package com.valrefen.network.freeway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valrefen.network.freeway.builders.SaleRequestBuilder;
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
    private FreewayHostStandIn host;
    private FreewayApi api;
    private FreewayConfig config;

    @Before
    public void setUp() throws Exception {
        host = new FreewayHostStandIn().start();
        config = FreewayConfig.builder().freewayServiceUrl(host.url()).storeID("S1").terminalID("T1").esKey("secret").build();
        FreewayApiFactory.clearInstance();
        api = FreewayApiFactory.create(StoreAndForwardFactory.create(RuntimeEnvironment.getApplication(),
                new OfflineConfig.Builder().build()), 5000);
    }

    @After
    public void tearDown() {
        host.stop();
        FreewayApiFactory.clearInstance();
    }

    private RequestBundle bundle(com.valrefen.network.freeway.builders.RequestBuilder builder) {
        return new RequestBundle(builder.url(), builder.build(), new PosSyncId("S1", "T1"));
    }

    private SaleRequestBuilder sale(String amount) {
        return new SaleRequestBuilder().config(config)
                .purchaseTotals(PurchaseTotals.builder().chargeAmount(new BigDecimal(amount)).build());
    }

    @Test
    public void saleApprovedUnderTheLimitDeclinedFromIt() throws Exception {
        TransactionResponse ok = api.makeRequest(bundle(sale("12.50")), new DefaultFreewayErrorCallbacks());
        assertEquals("ACCEPT", ok.decision());
        assertNotNull(ok.requestId());
        TransactionResponse no = api.makeRequest(bundle(sale("1000.00")), new DefaultFreewayErrorCallbacks());
        assertEquals("REJECT", no.decision());
        assertEquals(Integer.valueOf(203), no.reasonCode());
    }
}

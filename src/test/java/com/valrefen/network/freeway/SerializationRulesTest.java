/*
 * Checks the two ways a TransactionRequest becomes XML: SoapSerializer for what the host receives
 * and ScrubbingSerializer for logs. One sale request feeds both tests. The constructor builds it
 * with config, totals, bill-to data holding an empty company, and one line item. The SOAP test
 * reads the XML back and compares it field by field. The log test checks that masked values show
 * as asterisks in both the XML and toString, and that the key is gone when the logged XML is read
 * back.
 */
package com.valrefen.network.freeway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.models.BillToData;
import com.valrefen.network.freeway.models.LineItem;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.models.YesNoParam;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML the host gets: SOAP round trip, empty tags left out, secrets raw for the host and masked in logs. */
@RunWith(RobolectricTestRunner.class)
public class SerializationRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own copy of this
     * request.
     */
    private final TransactionRequest request;

    public SerializationRulesTest() throws Exception {
        ArrayList<LineItem> items = new ArrayList<>();
        // The tax flag set to NO must come out as N in the SOAP and come back as NO.
        items.add(LineItem.builder().productName("Coffee").quantity(new BigDecimal("2")).taxIncludedFlag(YesNoParam.NO)
                .unitPrice(new BigDecimal("1.75")).build());
        request = new SaleRequestBuilder()
                .config(FreewayConfig.builder().freewayServiceUrl(new URL("http://127.0.0.1:9/"))
                        .storeID("STORE-7").terminalID("TERM-3").esKey("es-secret").build())
                .purchaseTotals(PurchaseTotals.builder().chargeAmount(new BigDecimal("3.50")).build())
                .billTo(BillToData.builder().customerID("C1").company("").build())
                .items(items)
                .build();
    }

    @Test
    public void soapRoundTripKeepsTheRequest() throws Exception {
        String soap = SoapSerializer.getInstance().serializeSoap(request);
        assertTrue(soap.contains("<soap:Body><Submit xmlns=\"http://freeway.valrefen.com/\">"));
        assertTrue(soap.contains("<esKey>es-secret</esKey>"));
        assertTrue(soap.contains("<taxIncludedFlag>N</taxIncludedFlag>"));
        assertFalse("empty elements are left out", soap.contains("<company"));

        TransactionRequest back = SoapSerializer.getInstance().deserializeSoap(TransactionRequest.class, soap);
        assertEquals("es-secret", back.esKey().getRawValue());
        assertEquals("STORE-7", back.storeId().getValue());
        // Uses compareTo rather than equals, so 3.50 matches whatever scale the parsed value has.
        assertEquals(0, new BigDecimal("3.50").compareTo(back.purchaseTotals().chargeAmount()));
        assertEquals("Coffee", back.items().get(0).productName());
        assertEquals(YesNoParam.NO, back.items().get(0).taxIncludedFlag());
        assertEquals("C1", back.billTo().customerID());
        // A sale comes back with its capture service still marked to run.
        assertTrue(back.ccCaptureService().shouldRun());
    }

    @Test
    public void logsMaskSecretAndMaskedStrings() throws Exception {
        String logged = ScrubbingSerializer.getInstance().serialize(request);
        assertTrue(logged.contains("<esKey>********</esKey>"));
        // storeId is masked in logs as well, though the SOAP round trip returns it in full.
        assertTrue(logged.contains("<storeId>********</storeId>"));
        assertFalse(logged.contains("es-secret") || logged.contains("STORE-7"));
        // Masking also applies to toString, so logging these fields directly shows asterisks.
        assertEquals("********", request.esKey().toString());
        assertEquals("********", request.terminalId().toString());
        // a masked secret cannot be read back
        assertNull(ScrubbingSerializer.getInstance().<TransactionRequest>deserialize(TransactionRequest.class, logged).esKey());
    }
}

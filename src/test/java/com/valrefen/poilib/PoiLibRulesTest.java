/*
 * Unit checks of poilib's card rules, run without Robolectric. Each test builds its inputs, runs
 * one utility and compares exact bytes or strings. Chip tags are round-tripped through the Base64,
 * TLV and UPP encodings. Track data, masked PANs, BIN files, DCC tags, the MAC blocks of two
 * Canadian host supports, amount formats and version order are checked one by one. The last test
 * opens a lane on the emulated device and tries a payment. The only shared state is the static
 * LONG_VALUE buffer and the per-test temporary folder.
 */
package com.valrefen.poilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagDeserializer;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.chip.ChipTagSerializer;
import com.valrefen.poilib.currency.SupportedCurrency;
import com.valrefen.poilib.currency.SupportedDecimalFormat;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.dcc.DccUtil;
import com.valrefen.poilib.dcc.FexcoBinChecker;
import com.valrefen.poilib.dcc.FexcoBinFileParser;
import com.valrefen.poilib.emulated.EmulatedDevice;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.chase.ChasePaymentechCanadaHostSupport;
import com.valrefen.poilib.host.fiserv.FirstDataCanadaHostSupport;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.storage.SimpleLocalStorage;
import com.valrefen.poilib.util.Base64;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.MsrTrackDataFormatter;
import com.valrefen.poilib.util.Track2Data;
import com.valrefen.upp.UnitDataResponse;
import com.valrefen.upp.UppChipDataHelper;
import com.valrefen.upp.ip.UppIpDeviceProperties;
import com.valrefen.upp.card.AmountFormatter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the card jobs rest on: chip tags, tracks, DCC, host MAC blocks, amounts, versions. */
public class PoiLibRulesTest {

    /**
     * A new folder for each test, deleted afterwards; the storage and BIN file tests write into
     * it.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * 300 bytes, more than a one-byte length can express, so the round trip covers the longer
     * length forms.
     */
    private static final byte[] LONG_VALUE = new byte[300];

    private static List<ChipTag> sampleTags() {
        // Filled on every call with the same content, so repeated calls leave it unchanged.
        Arrays.fill(LONG_VALUE, (byte) 0x5A);
        // The list mixes a BCD amount, ASCII text, a three-byte tag id, a 127-byte value and the
        // 300-byte value, so several tag and length sizes are covered.
        return Arrays.asList(ChipTag.createBcd(0x9F02, 1234, 12), ChipTag.createAscii(0x50, "VISA CREDIT"),
                ChipTag.createAsciiFromHex(0xDF8129, "B0F00F"),
                ChipTag.createAsciiFromHex(0x9F10, "AB".repeat(127)),
                ChipTag.createAscii(0x9F4E, new String(LONG_VALUE, StandardCharsets.US_ASCII)));
    }

    @Test
    public void chipTagsReadBackWhatWasWritten() {
        List<ChipTag> tags = sampleTags();
        // With a null filter every tag is kept; the bytes go out as Base64 with flags 0.
        String base64 = Base64.encodeToString(ChipTagSerializer.serializeWithLength(tags, null), 0);
        List<ChipTag> back = ChipTagDeserializer.deserializeTags(base64);
        assertEquals(tags.size(), back.size());
        for (int i = 0; i < tags.size(); i++) {
            assertEquals(tags.get(i).getId(), back.get(i).getId());
            assertArrayEquals(tags.get(i).getValue(), back.get(i).getValue());
        }
        // The first tag alone is serialized without a length prefix and read back as EMV TLV hex.
        // 1234 in BCD over twelve digits reads as 000000001234.
        assertEquals("000000001234", ChipTagDeserializer.deserializeEmvTlvTags(
                com.valrefen.poilib.util.Hex.encode(ChipTagSerializer.serialize(tags.subList(0, 1)))).get(0).getTextValue());
        // A filter that rejects every tag yields null, not an empty array.
        assertNull(ChipTagSerializer.serializeWithLength(tags, t -> false));

        tags = new ArrayList<>(tags);
        tags.add(ChipTag.createAscii(0x1003, "A"));
        ChipTagHolder holder = new ChipTagHolder();
        // The UPP tag encoding is checked on the longer list, and each value is looked up by its
        // id in the holder.
        UppChipDataHelper.parseTags(holder, ImmutableByteBuffer.create(UppChipDataHelper.serializeToUppTagBytes(tags)));
        for (ChipTag tag : tags) {
            assertArrayEquals(tag.getValue(), holder.get(tag.getId()).getValue());
        }
        // A malformed payload throws IllegalArgumentException instead of returning a partial list.
        assertThrows(IllegalArgumentException.class, () -> ChipTagDeserializer.deserializeTags(
                Base64.encodeToString(new byte[]{0, 9, (byte) 0x9F, 0x02, 1, 0}, 0)));
    }

    @Test
    public void track2AndMsrFormats() throws Exception {
        // Track 2 text splits at '=' into the PAN, four expiry digits, three service-code digits
        // and the rest as discretionary data, with the trailing '?' dropped.
        Track2Data t2 = MsrTrackDataFormatter.parseAsciiTrack2("4761739001010119=28122011234?");
        assertEquals("4761739001010119", t2.getPan());
        assertEquals("2812", t2.getExpiryDate());
        assertEquals("201", t2.getServiceCode());
        assertEquals("1234", t2.getDiscretionaryData());
        // A track that ends right after the service code, with nothing after it, is refused with
        // error code 3130.
        PoiLibFailureException e = assertThrows(PoiLibFailureException.class,
                () -> MsrTrackDataFormatter.parseAsciiTrack2("4761739001010119=2812201"));
        assertEquals(3130, e.getErrorCode());
        assertEquals("4761=28", MsrTrackDataFormatter.parseRawTrack2("04070601 0D0208".replace(" ", "")));
        assertEquals("%B4", MsrTrackDataFormatter.parseRawTrack1("052214"));
        // Masking keeps the first six and last four digits, so 16 digits give six asterisks.
        assertEquals("476173******0119", MsrTrackDataFormatter.createMaskedPan("4761739001010119", '*'));
        // A nine-digit PAN throws instead of being masked.
        assertThrows(PoiLibFailureException.class, () -> MsrTrackDataFormatter.createMaskedPan("476173901", '*'));
    }

    @Test
    public void dccBinFileAndTags() throws Exception {
        File bins = dir.newFile("FEXCO.DCC.UK.csv");
        // A header line, two BINs and a line that is not a number; the parser still accepts the
        // file.
        Files.write(bins.toPath(), "BIN\n476173\n541333\nnot-a-bin\n".getBytes(StandardCharsets.US_ASCII));
        FexcoBinChecker checker = FexcoBinFileParser.parse(bins);
        // Processor and market come from the dot-separated parts of the file name.
        assertEquals("FEXCO", checker.getProcessor());
        assertEquals("UK", checker.getMarket());
        assertTrue(checker.isBinInclusive("476173"));
        assertTrue(checker.isBinExclusive(476174));
        assertFalse(checker.isBinInclusive(99999) || checker.isBinExclusive(99999) || checker.isBinExclusive(600000));

        // A dynamic proxy implements DccRatesData; only the foreign amount, currency and scale
        // getters answer, and every other getter returns null.
        DccRatesData rates = (DccRatesData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DccRatesData.class},
                (p, m, a) -> m.getName().equals("getForeignAmount") ? new BigDecimal("12.345")
                        : m.getName().equals("getForeignCurrency") ? "978" : m.getName().equals("getForeignCurrencyScale") ? "2" : null);
        List<ChipTag> tags = DccUtil.getDccTags(rates);
        // Currency 978 goes into two bytes as BCD digits, 09 78.
        assertArrayEquals(new byte[]{0x09, 0x78}, tags.get(0).getValue());
        assertArrayEquals(new byte[]{0x02}, tags.get(1).getValue());
        // 12.345 at scale 2 rounds up to 1235 and prints as twelve digits without a decimal point.
        assertEquals("000000001235", tags.get(2).getTextValue());
    }

    /**
     * A SALE on a checking account for 25.009 with a fixed sequence number and keys; the tests
     * change single fields from this base.
     */
    private InteracData interac(String encryptedPan, int panLength) {
        InteracData d = new InteracData();
        d.encryptedPan = encryptedPan.getBytes(StandardCharsets.US_ASCII);
        d.panLength = panLength;
        d.paymentMode = PaymentTransactionType.SALE;
        d.accountType = AccountType.CHECKING;
        d.finalPaymentAmount = new BigDecimal("25.009");
        d.interacSequenceNumber = "000123456789";
        d.keyData = new KeyData();
        d.keyData.setMacKey("MACKEY");
        d.keyData.setPinKey("PINKEY");
        return d;
    }

    @Test
    public void hostMacBlocks() throws Exception {
        LocalStorageHelper storage = new LocalStorageHelper(new SimpleLocalStorage(dir.getRoot().getPath()));
        UppIpDeviceProperties device = new UppIpDeviceProperties("127.0.0.1", "12000");
        device.attachDeviceData(UnitDataResponse.parse(ImmutableByteBuffer.create("STANDIN\u001cUPP\u001c12345678",
                StandardCharsets.US_ASCII), false), false);
        storage.storeLaneConfigSetting(device.getSerialNumber2(), "pnsid", "TERM0001");
        byte[] chase = new ChasePaymentechCanadaHostSupport(device, storage, null).getMacCalculator()
                .getTransactionRequestMacBlock(interac("ENCPAN", 16));
        // The amount 25.009 shows as 000000002500, so its third decimal is dropped, not rounded.
        // The PAN is padded with spaces to nine characters.
        assertEquals("TERM0001" + "009700" + "ENCPAN" + "   " + "000000002500" + "000123456789" + "1",
                new String(chase, StandardCharsets.US_ASCII));

        InteracData d = interac("ENCPAN", 16);
        d.authorizationStatus = AuthorizationStatus.ONLINE_APPROVAL;
        // With ONLINE_APPROVAL and 20.00 approved, the response block carries 000000002000, while
        // the request block keeps 2500.
        d.approvedAmount = new BigDecimal("20.00");
        FirstDataCanadaHostSupport firstData = new FirstDataCanadaHostSupport(device, storage, null);
        // 456789 is the last six digits of the sequence number 000123456789.
        assertEquals("ENCPAN 002000 000000002500 456789 000123456789",
                new String(firstData.getMacCalculator().getTransactionRequestMacBlock(d), StandardCharsets.US_ASCII));
        assertEquals("ENCPAN 002000 000000002000 456789 000123456789 00 MACKEY PINKEY",
                new String(firstData.getMacCalculator().getTransactionResponseMacBlock(d), StandardCharsets.US_ASCII));
    }

    @Test
    public void chaseResponseMacBlockWithoutNewKeys() throws Exception {
        LocalStorageHelper storage = new LocalStorageHelper(new SimpleLocalStorage(dir.getRoot().getPath()));
        UppIpDeviceProperties device = new UppIpDeviceProperties("127.0.0.1", "12000");
        device.attachDeviceData(UnitDataResponse.parse(ImmutableByteBuffer.create("STANDIN\u001cUPP\u001c12345678",
                StandardCharsets.US_ASCII), false), false);
        InteracData d = interac("ENCPAN", 16);
        d.keyData = new KeyData();
        // The host control data is comma-separated; REF0001 and 00004711 are the parts that appear
        // in the block.
        d.hostControlDataResponse = "CPCH:TP,1,REF0001,00004711";
        d.approvalCode = "123456";
        byte[] block = new ChasePaymentechCanadaHostSupport(device, storage, null).getMacCalculator()
                .getTransactionResponseMacBlock(d);
        // a response that brings no new keys has no keys in its MAC block
        assertEquals("REF0001" + "000123456789" + "123456" + "00004711", new String(block, StandardCharsets.US_ASCII));
    }

    @Test
    public void currencyAndAmountFormats() {
        // PERIOD groups with commas and uses a point for decimals; "comma", looked up by name,
        // does the reverse.
        assertEquals("1,234.50", SupportedDecimalFormat.PERIOD.format(1234.5));
        assertEquals("1.234,50", SupportedDecimalFormat.getEnum("comma").format(1234.5));
        // An unknown code falls back to USD instead of failing.
        assertEquals(SupportedCurrency.USD, SupportedCurrency.getCurrencyFromCode("XYZ"));
        assertEquals("\u20ac", SupportedCurrency.getCurrencyFromCode("EUR").getUtf8Symbol());
        // Amounts print in minor units with at least three digits: 0.05 gives 005, 12.345 rounds
        // to 1235, and a negative amount throws.
        assertEquals("005", AmountFormatter.formatAmount(new BigDecimal("0.05")));
        assertEquals("1235", AmountFormatter.formatAmount(new BigDecimal("12.345")));
        assertThrows(IllegalArgumentException.class, () -> AmountFormatter.formatAmount(new BigDecimal("-1")));
    }

    @Test
    public void semanticVersionsCompareByNumber() {
        // Parts compare as numbers: 12 is above 9 and 9 is below 10, where text order would give
        // the reverse.
        assertTrue(SemanticVersion.parse("15.0.12").compareTo(SemanticVersion.parse("15.0.9")) > 0);
        assertTrue(SemanticVersion.parse("9.9").compareTo(SemanticVersion.parse("10.0")) < 0);
        // '-' separates parts the same way '.' does, and a missing trailing part equals 0.
        assertEquals(SemanticVersion.parse("1.2-3"), SemanticVersion.parse("1.2.3"));
        assertEquals(SemanticVersion.parse("1.2"), SemanticVersion.parse("1.2.0"));
        // With the flag set, 1.2.3 throws, as does v1.2 with its leading letter.
        assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse("1.2.3", true));
        assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse("v1.2"));
    }

    @Test
    public void saleOnTheEmulatedDevice() throws Exception {
        // One lane; its listener records each opened lane id.
        SimpleLaneManager lanes = new SimpleLaneManager(1);
        List<Integer> opened = new ArrayList<>();
        lanes.setLaneStatusListener(new LaneStatusListener<Integer>() {
            @Override public void onLaneOpened(Integer laneId) { opened.add(laneId); }
            @Override public void onLaneClosed(Integer laneId) { }
        });
        PoiDeviceDriver driver = new EmulatedDevice().getDeviceDriver();
        int lane = lanes.attachLane(driver);
        // The opened list is checked right after this call with no wait, so openLane must report
        // to the listener before it returns.
        driver.openLane();
        assertEquals(Arrays.asList(lane), opened);
        assertEquals(PoiDeviceState.OPEN, driver.getState());
        // Even on an open lane, beginPayment on the emulated device throws, with error code 3140.
        PoiLibFailureException e = assertThrows(PoiLibFailureException.class, () -> driver.beginPayment(
                PaymentOptions.builder().setBaseAmount(new BigDecimal("12.34")).setTransactionType(PaymentTransactionType.SALE).build()));
        assertEquals(3140, e.getErrorCode());
    }
}

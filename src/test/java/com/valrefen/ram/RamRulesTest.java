package com.valrefen.ram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valrefen.logger.LogShim;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.ram.card.RamTagHelper;
import com.valrefen.ram.comm.RamOutputMessageHandler;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the RAM jobs rest on: message framing and its checksum, the file CRC, amount encoding, tag parsing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RamRulesTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (byte) v[i];
        }
        return out;
    }

    @Test
    public void framesEscapeLowBytesCarryTheLrcAndAlternateTheSequence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RamOutputMessageHandler handler = new RamOutputMessageHandler(out, null);
        handler.writeMessage(RamMessage.Reader.ReadVersion.INSTANCE);
        // STX, size 7 (payload FF 00 01 00 00 + 2), Odd, payload, LRC 00; bytes 0..7 as 07 and byte + 32; ETX
        assertArrayEquals(b(0x02, 0x07, 0x20, 0x07, 0x27, 0xFB, 0xFF, 0x07, 0x20, 0x07, 0x21, 0x07, 0x20, 0x07, 0x20,
                0x07, 0x20, 0x03), out.toByteArray());

        out.reset();
        handler.writeMessage(RamMessage.Reader.ReadVersion.INSTANCE);
        assertEquals((byte) 0xFA, out.toByteArray()[5]); // Even next
        out.reset();
        handler.writeMessage(RamMessage.Initialize.INSTANCE);
        assertEquals((byte) 0xFE, out.toByteArray()[5]); // Initialize forces Setup
    }

    @Test
    public void fileCrcIsCrc32InUnpaddedUppercaseHex() {
        assertEquals("CBF43926", RamExtensionsKt.getCrcHash("123456789"));
        assertEquals("D202EF8D", RamExtensionsKt.getCrcHash("\u0000"));
        assertEquals("0", RamExtensionsKt.getCrcHash(""));
    }

    @Test
    public void amountsGoInMinorUnitsWithCurrencyCodeAndExponent() {
        assertArrayEquals(b(0x00, 0x00, 0x04, 0xD2, 0x08, 0x26, 0x02), new RamAmount(new BigDecimal("12.34"), RamCurrency.GBP).toByteArray());
        assertArrayEquals(b(0x00, 0x00, 0x27, 0x10, 0x09, 0x78, 0x02), new RamAmount(new BigDecimal("100"), RamCurrency.EUR).toByteArray());
        assertEquals(RamCurrency.EUR, RamCurrency.Companion.findByCurrencyCode("0978", RamCurrency.GBP));
        assertEquals(RamCurrency.GBP, RamCurrency.Companion.findByCurrencyCode("978", RamCurrency.GBP));
        try {
            new RamAmount(new BigDecimal("12.345"), RamCurrency.GBP);
            throw new AssertionError("a third decimal place must not be cut off");
        } catch (ArithmeticException expected) {
            // minor units only
        }
    }

    @Test
    public void configLinesWithoutAnEqualsSignAreKeptAsComments() {
        RamConfig config = RamConfig.Companion.parse("[Main]\r\n; set by the PAL\r\nConfirmAmount=1");
        assertEquals("1", config.getValueStringOrNull("Main", "ConfirmAmount"));
        assertEquals("[Main]\r\n; set by the PAL\r\nConfirmAmount=1", config.toFileString());
    }

    @Test
    public void tagsAreReadByTheirListedLayout() throws Exception {
        ChipTagHolder tags = new ChipTagHolder();
        byte[] response = new byte[1 + 8 + 16 + 1 + 4];
        response[0] = 0x00; // result kind, not tag data
        System.arraycopy(b(0x47, 0x61, 0x39, 0x00, 0x00, 0x00, 0x00, 0x10), 0, response, 1, 8);
        System.arraycopy("VISA".getBytes(), 0, response, 9, 4); // null padded to 16
        response[25] = (byte) 0xFF; // PAN sequence number missing
        System.arraycopy(b(0x00, 0x02, 0x9F, 0x26), 0, response, 26, 4); // variable: length 2, value
        RamTagHelper.INSTANCE.getTags(tags, ImmutableByteBuffer.create(response), Arrays.asList(
                new RamTagHelper.RamChipTag(0x5A, 8, RamTagHelper.TagType.FIXED, RamTagHelper.DataType.HEX),
                new RamTagHelper.RamChipTag(0x50, 16, RamTagHelper.TagType.NULL_PADDED, RamTagHelper.DataType.ASCII),
                new RamTagHelper.RamChipTag(0x5F34, 1, RamTagHelper.TagType.F_IF_MISSING, RamTagHelper.DataType.HEX),
                new RamTagHelper.RamChipTag(0x84, 16, RamTagHelper.TagType.VARIABLE, RamTagHelper.DataType.HEX)),
                new LogShim(null));
        assertEquals("4761390000000010", tags.get(0x5A).getTextValue());
        assertEquals("VISA", tags.get(0x50).getTextValue());
        assertNull(tags.get(0x5F34));
        assertEquals("9F26", tags.get(0x84).getTextValue());
    }
}

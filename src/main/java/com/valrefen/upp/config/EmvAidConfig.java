package com.valrefen.upp.config;

import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;

import java.nio.charset.Charset;

/**
 * Parses an EMV AID config value into its AID and some of its flags.
 * On any parse error all fields are left cleared.
 */
public class EmvAidConfig {

    private Aid aid;
    private boolean contactPinBypassEnabled;
    private boolean clessPinBypassEnabled;
    private boolean quickChipEnabled;

    public EmvAidConfig(String emvAidInfo) {
        // Any failure, such as fewer than 14 flags or no space after the AID, clears every field.
        try{
        final Charset charset = UppConstants.UPP_CHARSET;
        final ByteScanner scanner = new ByteScanner(ImmutableByteBuffer.create(emvAidInfo, charset), charset);
        // The AID is everything up to the first space; the flags follow, separated by spaces.
        aid = new Aid(scanner.readUntilByte((byte) 32).parseAsString(charset));
        String[] aidConfigValues = scanner.readRestAsString().trim().split(" ");
        // Flag positions count from zero after the AID; only an exact "1" sets a flag.
        contactPinBypassEnabled = aidConfigValues[1].equals("1");
        clessPinBypassEnabled = aidConfigValues[6].equals("1");
        quickChipEnabled = aidConfigValues[13].equals("1");
        } catch(Exception e) {
            aid = null;
            contactPinBypassEnabled = false;
            clessPinBypassEnabled = false;
            quickChipEnabled = false;
        }
    }

    public Aid getAid() {
        return aid;
    }

    public boolean isContactPinBypassEnabled() {
        return contactPinBypassEnabled;
    }

    public boolean isClessPinBypassEnabled() {
        return clessPinBypassEnabled;
    }

    public boolean isQuickChipEnabled() {
        return quickChipEnabled;
    }

}

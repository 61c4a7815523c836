package com.valrefen.upp.vas;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.poilib.vas.AppleVasMerchant;
import com.valrefen.poilib.vas.GoogleVasMerchant;
import com.valrefen.poilib.vas.KeyCardType;
import com.valrefen.poilib.vas.KeyCardVasData;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.poilib.vas.VasMerchant;
import com.valrefen.poilib.vas.VasType;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for building VAS configuration payloads and parsing VAS and key card responses.
 */
public final class VasDataHelper
{
    private VasDataHelper()
    {
        //
    }

    /**
     * Parses a "60" VAS response into pass data; any parse failure is logged and the entries read
     * so far are returned, never an exception.
     */
    public static List<VasData> parseVasData(UppContext context, List<VasMerchant> merchants,
                                             ImmutableByteBuffer data, Logger logger)
    {
        // Only Apple merchants with the encrypted flag set get their payload hex-decoded below;
        // matching is by exact merchant id.
        List<String> base64MerchantIds = new ArrayList<>();
        for(VasMerchant merchant : merchants) {
            // the decode doesn't have knowledge of passes, only which merchants were encrypted so
            // we have to add them to the list to know which ones need to be decoded
            if(merchant instanceof AppleVasMerchant) {
                AppleVasMerchant appleMerchant = (AppleVasMerchant)merchant;
                if(appleMerchant.isEncryptedFlag()) {
                    base64MerchantIds.add(merchant.getId());
                }
            }
        }

        List<VasData> vasDataList = new ArrayList<>();
        try {
            ByteScanner scanner = new ByteScanner(data, UppConstants.UPP_CHARSET);
            // the data is expected to start with "60"
            if (scanner.readByte() == '6' && scanner.readByte() == '0') {
                // skip the two header fields (FS separated)
                scanner.readUntilByte((byte) 28);
                scanner.readUntilByte((byte) 28);

                // loop until all the merchants are processed
                while(!scanner.hasReadAll()) {
                    // A single digit selects the entry layout: 0 is Apple, anything else is
                    // handled as Google.
                    int merchantType = scanner.readInt(1);

                    // skip over the merchant index
                    scanner.readUntilByte((byte) 28);

                    // skip over the terminal id
                    scanner.readUntilByte((byte) 28);

                    VasData vasData;
                    if(merchantType == 0) {
                        // Parse Apple data

                        // read merchant id
                        ImmutableByteBuffer merchantIdBuffer = scanner.readUntilByte((byte) 28);
                        String merchantId = merchantIdBuffer.parseAsString(UppConstants.UPP_CHARSET);

                        // skip public key hash
                        scanner.readUntilByte((byte) 28);

                        // skip ephemeral key
                        scanner.readUntilByte((byte) 28);

                        // read encrypted payment data
                        // RBA data ends at GS, others at FS
                        byte endByte = context.isRbaDevice() ? (byte) 29 : (byte) 28;
                        // The last Apple field may run to the end of the buffer instead of ending
                        // in a separator.
                        ImmutableByteBuffer dataBuffer = scanner.readUntilByteOrRest(endByte);
                        String encData = dataBuffer.parseAsString(UppConstants.UPP_CHARSET);

                        // additional Apple data is coming but we don't care about it, we have
                        // everything we need for actually using the pass

                        if (base64MerchantIds.contains(merchantId)) {
                            // convert hexadecimal string to bytes
                            byte[] hexBytes = Hex.decode(encData);
                            // need to treat the bytes as hexadecimal ASCII characters
                            encData = new String(hexBytes);
                        }

                        vasData = new VasData(merchantId, encData, VasType.APPLE);
                    } else {
                        // skip auth apps
                        scanner.readUntilByte((byte) 28);
                        scanner.readUntilByte((byte) 28);

                        // read supported networks, terminated by GS
                        ImmutableByteBuffer nwBuffer = scanner.readUntilByte((byte) 29);
                        String networks = nwBuffer.parseAsString(UppConstants.UPP_CHARSET);
                        // Only networks equal to "1" produce a Google entry; otherwise the method
                        // returns without one.
                        if ("1".equalsIgnoreCase(networks)) {
                            // skip over the allow prepaid cards flag
                            scanner.readUntilByte((byte) 28);
                            // skip over assurance level
                            scanner.readUntilByte((byte) 28);
                            // read the integrator id
                            ImmutableByteBuffer iidBuffer = scanner.readUntilByte((byte) 28);
                            String iid = iidBuffer.parseAsString(UppConstants.UPP_CHARSET);

                            // skip the remaining fields
                            scanner.readUntilByte((byte) 28);
                            scanner.readUntilByte((byte) 28);
                            scanner.readUntilByte((byte) 28);
                            scanner.readUntilByte((byte) 28);
                            scanner.readUntilByte((byte) 28);
                            scanner.readUntilByte((byte) 28);

                            // Consumes the remainder so nothing after the Google entry is parsed.
                            scanner.readRestAsString();

                            // The integrator id is paired with the first Google merchant
                            // configured, not a merchant id read from the data.
                            String merchantId = getFirstGoogleMerchantId(merchants);
                            vasDataList.add(new VasData(merchantId, iid, VasType.GOOGLE));
                        }
                        // parsing stops after the Google entry
                        return vasDataList;
                    }
                    vasDataList.add(vasData);
                }
            }
        } catch(Exception e) {
            logger.e("Error parsing VAS data: " + e.getMessage(), e);
        }
        return vasDataList;
    }

    private static String getFirstGoogleMerchantId(List<VasMerchant> merchants) {
        for(VasMerchant merchant : merchants) {
            if (merchant instanceof GoogleVasMerchant) {
                return merchant.getId();
            }
        }
        // An empty id results when no Google merchant was configured.
        return "";
    }

    /**
     * Gets the byte array payload to include for the vas mode initialization functrion
     * @param mode VAS mode enum object
     * @return byte array respresenting the needed VAS initialization value
     */
    public static byte[] getVasModePayload(UppVasMode mode) {
        // SIGNUP and any other unlisted mode fall to the VAS-only payload.
        switch(mode) {
            case PAY_ONLY:
                return UppMessageConstants.PAY_ONLY_VAS_MODE;
            case SINGLE:
                return UppMessageConstants.SINGLE_VAS_MODE;
            case DUAL:
                return UppMessageConstants.DUAL_VAS_MODE;
            case VAS_ONLY:
            default:
                return UppMessageConstants.VAS_ONLY_MODE;
        }
    }

    /**
     * Generates the payload used when configuring Apple Wallet/Google Wallet accounts
     * @param merchant object to generate payload for
     * @return byte array containing the message payload or null if an invalid merchant object was
     * specified
     */
    public static byte[] createVasMerchantPayload(VasMerchant merchant) {
        // Returns null for any type other than APPLE or GOOGLE, so callers must check the result.
        switch(merchant.getType()) {
            case APPLE:
                AppleVasMerchant appleMerchant = (AppleVasMerchant)merchant;
                String flag = appleMerchant.isEncryptedFlag() ? "1" : "0";
                // an empty URL is sent as a single space
                String url = " ";
                if(!StringUtil.isNullOrEmpty(appleMerchant.getUrl())) {
                    url = appleMerchant.getUrl();
                }
                // Fields are FS-separated; add is used for id and url, addSafe for the optional
                // fields.
                return new UppPayloadBuilder()
                        .add((byte) 54) // "6"
                        .fs()
                        .add("501")
                        .fs()
                        .add(appleMerchant.getId())
                        .fs()
                        .add(url)
                        .fs()
                        .addSafe(appleMerchant.getFilter())
                        .fs()
                        .add(flag)
                        .build();
            case GOOGLE:
                GoogleVasMerchant googleMerchant = (GoogleVasMerchant)merchant;
                // Unlike the Apple payload, this one ends with a trailing FS after the filter.
                return new UppPayloadBuilder()
                        .add((byte) 54)  // "6"
                        .fs()
                        .add("511")                   // message destination
                        .fs()
                        .add(googleMerchant.getId())  // partner ID
                        .fs()
                        .addSafe(googleMerchant.getLocation())       // locale
                        .fs()
                        .addSafe(googleMerchant.getTerminal())       // terminalId
                        .fs()
                        .addSafe(googleMerchant.getMerchant())       // merchantId
                        .fs()
                        .addSafe(googleMerchant.getLanguage())       // language
                        .fs()
                        .addSafe(googleMerchant.getCategory())   // merchantCategoryCode
                        .fs()
                        .addSafe(googleMerchant.getFilter())         // transaction filter
                        .fs()
                        .build();
            default:
                return null;
        }
    }

    /**
     * Layout is one function byte, the "00" charset, one status byte, one card type byte, then the
     * card data.
     */
    public static VasData parseKeyCardData(UppMessage message) {
        KeyCardType type = KeyCardType.UNKNOWN;
        String data = null;

        ImmutableByteBuffer buffer = message.getData();
        ByteScanner scanner = new ByteScanner(buffer, UppConstants.UPP_CHARSET);

        // read function id, ignore
        scanner.readByte();
        // read character set, expected to be "00"
        if(scanner.readByte() == '0' && scanner.readByte() == '0') {
            // read status, ignore

            scanner.readByte();

            // read card type
            int cardType = scanner.readByte();
            // Card type digits outside '1'..'5' leave the type UNKNOWN while still reading the
            // data.
            switch (cardType) {
                case '1':
                    type = KeyCardType.MIFARE_CLASSIC_1K;
                    break;
                case '2':
                    type = KeyCardType.MIFARE_ULTRALIGHT;
                    break;
                case '3':
                    type = KeyCardType.MIFARE_MINI;
                    break;
                case '4':
                    type = KeyCardType.MIFARE_CLASSIC_4K;
                    break;
                case '5':
                    type = KeyCardType.MIFARE_DESFIRE;
                    break;
            }

            // read the remaining data
            data = scanner.readRestAsString();
        }

        return new KeyCardVasData(data, type);
    }

    /**
     * Disables VAS mode
     */
    public static void disableVas(UppContext uppContext) throws PoiLibFailureException {
        // RBA devices get an extra 1500 delay before the reset.
        if(uppContext.isRbaDevice()) {
            uppContext.addDelay(1500);
        }
        // The soft reset is sent first to cancel the transaction while keeping the screen, then
        // VAS is disabled.
        uppContext.writeMessage(UppMessageId.SOFT_RESET,
                UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        uppContext.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
    }
}

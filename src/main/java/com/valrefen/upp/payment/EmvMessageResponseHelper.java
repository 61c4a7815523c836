/*
 * Decodes an EMV response payload from the terminal into an EmvMessageResponse, choosing the
 * handling by a two-byte message type. Tag-bearing types fill the caller's ChipTagHolder. Started,
 * Completed and some Advice messages also build UppCardData from those tags. Building card data
 * rejects OnGuard data from tag 0xFF1F that is unencrypted or fails mod10, copies PAN details into
 * the context's Interac data when Interac is enabled, and picks debit or credit by matching tag
 * 0x84 against the context's debit AID list. One scanner is shared and read strictly forward, so
 * header validation must run before the tag or AID body is consumed.
 */
package com.valrefen.upp.payment;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppChipDataHelper;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMacUtils;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.OnGuardCardData;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;

import java.util.List;

public class EmvMessageResponseHelper
{
    /**
     * The holder passed in is filled in place by parseTags and handed to the response. An unknown
     * message type reads only the first three bytes and returns with null card data and null AIDs.
     */
    public static EmvMessageResponse parsePayload(UppContext context, ImmutableByteBuffer payload, CardSourceByte cardSourceByte,
                                                  ChipTagHolder chipTagHolder)
            throws PoiLibFailureException
    {
        // The message type occupies the first two bytes, and one byte after it is skipped, so
        // every case below continues reading from the fourth byte.
        ByteScanner scanner = new ByteScanner(payload, UppConstants.UPP_CHARSET);
        final int messageType = scanner.readInt(2);
        scanner.skipBytes(1); //assume BCC checks out.
        List<UppAid> aids = null;
        UppCardData cardData = null;
        switch (messageType)
        {
            case 0x02: //Started
            case 0x03: //Completed
                // Completed (0x03) passes true as the card-data-request flag, which lets isDebit
                // switch a debit match to credit on pin bypass; Started passes false.
                validateMultiPacketEmvMessage(scanner);
                parseTagData(chipTagHolder, scanner);
                cardData = parseCardData(context, chipTagHolder, cardSourceByte, messageType == 0x03);
                break;
            case 0x0A: //Clear
                validateMultiPacketEmvMessage(scanner);
                parseTagData(chipTagHolder, scanner);
                break;
            case 0x05: // Advice
                validateMultiPacketEmvMessage(scanner);
                parseTagData(chipTagHolder, scanner);
                // Quick Chip advice builds card data only when tag 0x1010 is absent, and it is
                // treated as a card data request.
                if (cardSourceByte == CardSourceByte.QUICK_CHIP && chipTagHolder.get(0x1010) == null)
                    cardData = parseCardData(context, chipTagHolder, cardSourceByte, true);
                break;
            case 0x0B: //AID Data
                validateMultiPacketEmvMessage(scanner);
                aids = parseAidData(scanner);
                break;
            default:
                break;
        }
        return new EmvMessageResponse(messageType, chipTagHolder, cardData, aids);
    }

    /**
     * Consumes every remaining byte, so it must be the last read from the scanner.
     */
    private static void parseTagData(ChipTagHolder chipTagHolder, ByteScanner scanner)
    {
        ImmutableByteBuffer tagData = scanner.readRestAsBuffer();
        UppChipDataHelper.parseTags(chipTagHolder, tagData);
    }

    private static List<UppAid> parseAidData(ByteScanner scanner)
    {
        ImmutableByteBuffer aidData = scanner.readRestAsBuffer();
        return UppChipDataHelper.parseAids(aidData);
    }

    /**
     * Order matters: parseOnGuard can throw before the context's Interac data is written, so a
     * rejected card leaves that data unchanged.
     */
    private static UppCardData parseCardData(UppContext context, ChipTagHolder chipTagHolder, CardSourceByte cardSourceByte,
                                             boolean isCardDatRequest)
            throws PoiLibFailureException
    {
        OnGuardCardData onGuardCardData = parseOnGuard(chipTagHolder);
        updateInteracData(context, onGuardCardData);
        final PoiCardType poiCardType = isDebit(context, chipTagHolder, cardSourceByte, isCardDatRequest)
                ? PoiCardType.DEBIT
                : PoiCardType.CREDIT;
        // The card name is the text of tag 0x5F20, or null when that tag is absent.
        String cardName = chipTagHolder.get(0x5F20) != null ? chipTagHolder.get(0x5F20).getTextValue() : null;
        if (cardName == null)
        {
            if (chipTagHolder.get(0x5F20) != null)
            {
                cardName = chipTagHolder.get(0x5F20).getTextValue();
            }
        }
        return new UppCardData(onGuardCardData, cardSourceByte, poiCardType, cardName);
    }

    private static OnGuardCardData parseOnGuard(ChipTagHolder chipTagHolder)
            throws PoiLibFailureException
    {
        // getValue is called directly on the result of get, so the card-data paths require tag
        // 0xFF1F to be present.
        final OnGuardCardData onGuardCardData = OnGuardCardData.parseData(
                ImmutableByteBuffer.create(chipTagHolder.get(0xFF1F).getValue()), false);
        // Encryption is checked before mod10, so data failing both is reported as unencrypted.
        if (!onGuardCardData.isEncrypted())
        {
            throw new PoiLibFailureException("Got unencrypted EMV data!", 3140);
        }
        if (!onGuardCardData.isMod10CheckSuccess())
        {
            throw new PoiLibFailureException("EMV card has invalid mod10 check!", 3127);
        }
        return onGuardCardData;
    }

    private static void updateInteracData(UppContext context, OnGuardCardData onGuardCardData)
    {
        if (context.isInteracEnabled())
        {
            context.getInteracData().panLength = onGuardCardData.getPanLength();
            context.getInteracData().encryptedPan = UppMacUtils.formatPanForUpp(onGuardCardData.getAesEncryptedPan());
        }
    }

    /**
     * Defaults to credit: it returns true only when tag 0x84 is present, the context has a debit
     * AID list and an entry matches. For a card data request, a match reverts to credit when tag
     * 0x99 is absent and the AID is in the pin-bypass list for the card source.
     */
    static boolean isDebit(UppContext context,
                           ChipTagHolder chipTagHolder,
                           CardSourceByte cardSourceByte, boolean isCardDataRequest)
    {
        boolean debit = false;
        ChipTag appIdTag = chipTagHolder.get(0x84);
        if (appIdTag != null)
        {
            UppAid uppAid = new UppAid(appIdTag);
            List<Aid> debitAids = context.getDebitAids();
            if (debitAids == null)
            {
                context.getLogger().i("No debit AIDs are injected on device!");
                debit = false;
            }
            else
            {
                debit = hasAIDMatch(uppAid, debitAids, context.getLogger());
                // Example: a contactless Completed message whose AID matches a debit entry and is
                // in getClessPinBypassAids, with no tag 0x99, ends as credit; the same message
                // carrying tag 0x99 stays debit.
                if (isCardDataRequest && debit && chipTagHolder.get(0x99) == null
                        && (isEmvContactPinBypassed(cardSourceByte, context,
                        uppAid)
                        || isEmvClessPinBypassed(cardSourceByte, context, uppAid)))
                {
                    context.getLogger().d("Switching DEBIT transaction to CREDIT due to pin bypass");
                    debit = false;
                }
            }
            context.getLogger().i(String.format("AID: %s is %s", uppAid, (debit ? PoiCardType.DEBIT : PoiCardType.CREDIT)));
        }
        else
        {
            context.getLogger().i("Unable to parse AID for emv card data!");
        }

        return debit;
    }

    /**
     * Checks entries in list order and stops at the first hit. An entry ending in '*' matches any
     * incoming AID that starts with the text before its first '*', so "A0001*" matches "A000123".
     * Any other entry needs an exact string match.
     */
    private static boolean hasAIDMatch(Aid incomingAid, List<Aid> debitAids, Logger logger)
    {
        for (Aid aid : debitAids)
        {
            String aidString = aid.getAid();
            if (aidString.endsWith("*") && incomingAid.getAid().startsWith(aidString.substring(0, aidString.indexOf('*'))))
            {
                logger.i("Matched AID based on wildcard.");
                return true;
            }
            else if (incomingAid.getAid().equals(aidString))
            {
                logger.i("Matched AID.");
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to contactless sources; a null bypass list counts as no bypass.
     */
    private static boolean isEmvClessPinBypassed(CardSourceByte cardSourceByte, UppContext context, UppAid uppAid)
    {
        return (cardSourceByte == CardSourceByte.EMV_CONTACTLESS)
                && context.getClessPinBypassAids() != null && context.getClessPinBypassAids().contains(uppAid);
    }

    /**
     * Covers contact chip and Quick Chip sources.
     */
    private static boolean isEmvContactPinBypassed(CardSourceByte cardSourceByte, UppContext context, UppAid uppAid)
    {
        return (cardSourceByte == CardSourceByte.SMART_CARD_OR_EMV
                || cardSourceByte == CardSourceByte.QUICK_CHIP)
                && context.getContactPinBypassAids().contains(uppAid);
    }

    /**
     * Reads the five-byte multi-packet header that follows the message type: a two-byte status, a
     * two-byte error code, then one skipped byte. Status is checked first, so a message with both
     * values nonzero reports only the status.
     */
    private static void validateMultiPacketEmvMessage(ByteScanner scanner)
            throws PoiLibFailureException
    {
        int status = scanner.readInt(2);
        int errorCode = scanner.readInt(2);
        if (status != 0)
        {
            throw new PoiLibFailureException("Got non-success status: " + status);
        }
        if (errorCode != 0)
        {
            throw new PoiLibFailureException("Cannot parse multi-packet EMV message!");
        }
        scanner.skipBytes(1); // skip BCC check
    }
}

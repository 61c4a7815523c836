/*
 * Adapts the generic Interac host flow to the Chase Paymentech Canada host by writing host control
 * data before key exchange and authorization and parsing the host's replies afterwards. It
 * persists the key index, PNS ID and RRNO sequence through LocalStorageHelper, keyed by the
 * device's second serial number. The constructor restores those values so that a restarted lane
 * continues its sequence. After each Interac authorization the sequence number advances and is
 * stored, and the parsed reply can ask for new keys. The PNS ID it holds serves as the terminal ID
 * for the paired MAC calculator, and the last loaded PIN and MAC keys back the key-change check.
 */
package com.valrefen.poilib.host.chase;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.ControlData;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChasePaymentechCanadaHostSupport implements HostSupport
{
    /**
     * Upper bound of the four-digit counter; interacSequenceNumber pads it to four digits, so the
     * bound keeps the sequence number at 12 characters.
     */
    private static final int MAX_RRNO_SEED = 9999;

    private final Logger logger;
    private final PoiDeviceProperties deviceProperties;
    private final LocalStorageHelper lsh;
    private final MacCalculator macCalculator;

    /**
     * Host-assigned key index sent back in each transaction request; it is null until it is loaded
     * from storage or taken from a key reply.
     */
    private String keyIndex;
    /**
     * Four-digit part of the Interac sequence number, kept within 1..9999 by loadRrno and
     * incrementRrnoSeed.
     */
    private int transSeqNum;
    /**
     * Eight-character prefix from getRrnoPrefix, set once in init.
     */
    private String rrnoPrefix;
    /**
     * PNS ID from the last key exchange, returned as the MAC terminal ID.
     */
    private String pnsId;
    /**
     * Last loaded PIN and MAC keys, which areKeysChanged compares against incoming keys.
     */
    private String currrentTpk;
    private String currentTak;

    public ChasePaymentechCanadaHostSupport(
            PoiDeviceProperties props, LocalStorageHelper lsh, Logger logger)
    {
        deviceProperties = props;
        this.lsh = lsh;
        // The calculator keeps a reference back to this object and reads pnsId only when a request
        // block is built, so creating it before init runs does not matter.
        macCalculator = new ChasePaymentechMacCalculator(this);
        this.logger = logger;
        init();
    }

    private void init()
    {
        boolean rrnoLoaded = false;

        if (lsh == null)
        {
            throw new IllegalArgumentException("LocalStorageHelper cannot be null!");
        }

        // Reads all three settings in one call under the second serial number, the same key that
        // every store in this class uses.
        Map<String, String> values = lsh.getLaneConfigSettings(
                deviceProperties.getSerialNumber2(), new String[] { "rrno", "pnsid", "keyidx" });

        if (values != null)
        {
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                switch (entry.getKey())
                {
                    case "rrno":
                        rrnoLoaded = loadRrno(entry.getValue());
                        break;

                    case "keyidx":
                        keyIndex = entry.getValue();
                        break;

                    case "pnsid":
                        pnsId = entry.getValue();
                        break;

                    default:
                        break;
                }
            }
        }

        // A stored rrno that is absent, unparsable or outside 1..9999 leaves rrnoLoaded false,
        // because loadRrno rejects it.
        if (!rrnoLoaded)
        {
            // Come up with a default of 1 if no value is found in persistent storage.
            loadRrno("1");
        }

        rrnoPrefix = getRrnoPrefix();
    }

    @Override
    public boolean isFollowupRequired(InteracData interacData)
    {
        return false;
    }

    @Override
    public void beforeKeyExchange(InteracData interacData)
    {
        // Key request data has an empty key-index field, e.g. serial S yields "CPCH:KQ,,S".
        interacData.hostControlData = ChaseControlData.createKeyReqControlData(
                deviceProperties.getSerialNumber2());
    }

    @Override
    public void beforeAuthorize(InteracData interacData)
    {
        // Sends the current key index with the serial number, as "CPCH:TQ,<keyIndex>,<serial>".
        interacData.hostControlData = ChaseControlData.createTransReqControlData(keyIndex,
                deviceProperties.getSerialNumber2());
    }

    @Override
    public HostSupportAction afterBadAuthResponse(InteracData interacData,
            HostResponseData hostResponseData)
    {
        // A rejected authorization is handled like an approved one, so the counter still advances
        // and the host can still ask for new keys.
        return doAfterAuthorize(interacData, hostResponseData);
    }

    @Override
    public HostSupportAction afterAuthorize(InteracData interacData,
            HostResponseData hostResponseData)
    {
        return doAfterAuthorize(interacData, hostResponseData);
    }

    private HostSupportAction doAfterAuthorize(InteracData interacData,
                                               HostResponseData hostResponseData)
    {
        // Only Interac-mode transactions touch control data and the counter; any other transaction
        // returns NONE with no side effects.
        if (interacData.interacMode)
        {
            interacData.controlData = ChaseControlData.parse(hostResponseData.getHostControlData());

            // The counter is advanced before it is stored, so the persisted rrno is the number the
            // next transaction will use.
            incrementRrnoSeed();

            lsh.storeLaneConfigSetting(
                    deviceProperties.getSerialNumber2(), "rrno", Integer.toString(transSeqNum));

            // True only for a CPCH:TP reply whose fourth field is exactly "1".
            if (interacData.controlData.areNewKeysNeeded())
            {
                return HostSupportAction.REQUEST_KEYS;
            }
        }

        return HostSupportAction.NONE;
    }

    private void afterTransKeyLoad(HostResponseData hostResponseData)
    {
        ControlData cd = ChaseControlData.parse(hostResponseData.getHostControlData());

        if (cd.getKeyIndex() != null)
        {
            keyIndex = cd.getKeyIndex();
        }
        else
        {
            throw new IllegalStateException("Missing Key Index in HCD");
        }

        // Persisting the new index lets a restarted lane send it in its next transaction request.
        lsh.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), "keyidx", keyIndex);
    }

    private void incrementRrnoSeed()
    {
        // Pre-increment followed by a wrap: 9999 becomes 10000, which exceeds the bound and resets
        // to 1, so the counter never reaches 0.
        if (++transSeqNum > MAX_RRNO_SEED)
        {
            transSeqNum = 1;
        }

        logger.d("RRNO sequence number incremented; new sequence number is " + transSeqNum + " "
                + interacSequenceNumber());
    }

    @Override
    public void afterKeyLoad(InteracData interacData, HostResponseData hostResponseData,
            boolean isKeyExchange)
    {
        if (hostResponseData.getHostControlData() == null)
        {
            throw new IllegalStateException("Missing HCD");
        }

        // The new keys are recorded before the control data is checked, so they are kept even if
        // the checks below throw.
        currentTak = interacData.keyData.getMacKey();
        currrentTpk = interacData.keyData.getPinKey();

        // Key exchange replies must carry both a PNS ID and a key index; other key loads update
        // only the key index.
        if (isKeyExchange)
        {
            afterKeyExchange(hostResponseData);
        }
        else
        {
            afterTransKeyLoad(hostResponseData);
        }
    }

    private void afterKeyExchange(HostResponseData hostResponseData)
    {
        ControlData cd = ChaseControlData.parse(hostResponseData.getHostControlData());

        if (cd.getPnsMidTid() != null)
        {
            pnsId = cd.getPnsMidTid();
        }
        else
        {
            throw new IllegalStateException("Missing PNS ID in HCD");
        }

        if (cd.getKeyIndex() != null)
        {
            keyIndex = cd.getKeyIndex();
        }
        else
        {
            throw new IllegalStateException("Missing Key Index in HCD");
        }

        // Both values are written together and only after both checks pass, so a reply missing
        // either one leaves storage unchanged.
        Map<String, String> nameValues = new HashMap<>();
        nameValues.put("pnsid", pnsId);
        nameValues.put("keyidx", keyIndex);
        lsh.storeLaneConfigSettings(deviceProperties.getSerialNumber2(), nameValues);
    }

    @Override
    public String interacSequenceNumber()
    {
        // An eight-character prefix plus the zero-padded counter gives 12 characters, e.g. prefix
        // 99123456 and counter 42 give 991234560042.
        return String.format(Locale.ENGLISH, "%s%04d", rrnoPrefix, transSeqNum);
    }

    @Override
    public MacCalculator getMacCalculator()
    {
        return macCalculator;
    }

    @Override
    public boolean areKeysChanged(HostResponseData hostResponseData)
    {
        KeyData incoming = hostResponseData.getKeyData();
        // A key counts as changed only when the incoming value is present and differs from the
        // recorded one; a null incoming key never signals a change.
        return ((incoming.getPinKey() != null && !incoming.getPinKey().equals(currrentTpk))
                || (incoming.getMacKey() != null && !incoming.getMacKey().equals(currentTak)));
    }

    @Override
    public String getMacTerminalId()
    {
        return pnsId;
    }

    @Override
    public void onBeforeMacCalculation(InteracData interacData)
    {
        // An unspecified account type is treated as Checking for the MAC calculation.
        if (interacData.accountType == AccountType.UNSPECIFIED)
        {
            interacData.accountType = AccountType.CHECKING;
        }
    }

    private String getRrnoPrefix()
    {
        // Tries the serial number, the second serial number and then the driver in that order,
        // using the last six characters of the first one that is at least six long and parses to a
        // positive integer.
        for (String candidate : new String[] { deviceProperties.getSerialNumber(),
                deviceProperties.getSerialNumber2(), deviceProperties.getDriver() })
        {
            if (candidate != null && candidate.length() >= 6)
            {
                candidate = candidate.substring(candidate.length() - 6);
                // A tail that is not a number is skipped and the next identifier is tried.
                try
                {
                    // A tail of "000000" or a negative one such as "-12345" is also skipped; e.g.
                    // serial ABC123456 gives the prefix 99123456.
                    if (Integer.parseInt(candidate) > 0)
                    {
                        return "99" + candidate;
                    }
                }
                catch (NumberFormatException ex)
                {
                    logger.w("Identifier tail is not numeric; trying next identifier.", ex);
                }
            }
        }

        // Fallback used when no identifier qualifies, which keeps the prefix at eight characters.
        return "99000000";
    }

    private boolean loadRrno(String rrno)
    {
        try
        {
            // Any parse failure, including a null value, is caught below and reported as not
            // loaded.
            int value = Integer.parseInt(rrno);

            if (value >= 1 && value <= MAX_RRNO_SEED)
            {
                setInteracSeqNum(value);
                return true;
            }
        }

        catch (Exception ex)
        {
            logger.w("Error fetching RRNO sequence number from local storage.", ex);
        }

        return false;
    }

    private void setInteracSeqNum(int sequenceNum)
    {
        transSeqNum = sequenceNum;
    }
}

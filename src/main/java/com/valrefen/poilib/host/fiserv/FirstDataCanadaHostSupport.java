/*
 * Keeps the per-device state a First Data Canada Interac exchange needs: a rolling transaction
 * counter, a terminal ID suffix and a key check value. It moves that state between lane settings
 * storage and the host control data (HCD) strings carried on InteracData. The constructor restores
 * all three values from storage. beforeAuthorize advances and persists the counter and attaches a
 * transaction request HCD. The after-authorize and after-key-load methods parse the host's HCD
 * reply to decide on a key request or to persist a new suffix and key check. interacSequenceNumber
 * joins the suffix and the counter into one reference string.
 */
package com.valrefen.poilib.host.fiserv;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.HostSupport;
import com.valrefen.poilib.host.HostSupportAction;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorageHelper;
import com.valrefen.poilib.util.NumberUtils;

import java.util.Locale;
import java.util.Map;

public class FirstDataCanadaHostSupport implements HostSupport {
    /**
     * The counter stays within 1..999999, so it always fits the six-digit %06d field in
     * interacSequenceNumber.
     */
    final int MinTransSeqnum = 1;
    final int MaxTransSeqnum = 999999;
    /**
     * This value is used until the constructor restores a stored counter; it also becomes the
     * reset value when the stored counter is invalid.
     */
    int _trans_seqnum = MinTransSeqnum;

    final String ConfigKey_seqnum = "seqnum";
    final String ConfigKey_termid = "termid";
    final String ConfigKey_keyCheck = "keychk";

    private final PoiDeviceProperties deviceProperties;
    private final LocalStorageHelper lsh;
    private final MacCalculator macCalculator;
    private final Logger logger;

    /**
     * Creates the host support and restores the saved lane settings.
     * @param lsh Lane settings storage
     */
    public FirstDataCanadaHostSupport(PoiDeviceProperties deviceProperties, LocalStorageHelper lsh, Logger logger) {
        this.deviceProperties = deviceProperties;
        this.lsh = lsh;
        // The calculator receives this instance before the logger is assigned or storage is read.
        this.macCalculator = new FirstDataCanadaMacCalculator(this);
        this.logger = logger;
        if (lsh == null)
            throw new IllegalArgumentException("lsh");

        // The serial is cached here because both the key request HCD and the transaction request
        // HCD carry it.
        _deviceSerial = deviceProperties.getSerialNumber2();

        String[] configKeys = { ConfigKey_seqnum, ConfigKey_termid, ConfigKey_keyCheck };
        // Only keys present in the returned map are applied. A missing suffix or key check stays
        // null, and a missing counter stays at MinTransSeqnum.
        Map<String, String> entries = lsh.getLaneConfigSettings(deviceProperties.getSerialNumber2(), configKeys);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String value = entry.getValue();
            switch (entry.getKey()) {
                case ConfigKey_termid:
                    _tidsuffix = value;
                    break;
                case ConfigKey_keyCheck:
                    _keyCheck = value;
                    break;
                case ConfigKey_seqnum:
                    // The fallback of -1 makes unparsable text fail the range check. For example,
                    // "abc" or "0" both reset the counter to 1.
                    _trans_seqnum = NumberUtils.tryParseInt(value, -1);
                    if(_trans_seqnum < MinTransSeqnum || _trans_seqnum > MaxTransSeqnum) {
                        logger.e("Invalid sequence number " + value + ", resetting");
                        _trans_seqnum = MinTransSeqnum;
                    }
            }
        }
    }

    @Override
    public void beforeKeyExchange(InteracData interac) {
        String hcd = FirstDataControlData.createKeyReqControlData(_deviceSerial);
        interac.hostControlData = hcd;
    }

    @Override
    public void beforeAuthorize(InteracData interac) {
        // Bump and persist the sequence number, then prepare the Host Control
        // Data for the transaction.

        if(interac.interacMode) {
            // The counter is incremented before it is stored, so the persisted value is the one
            // this transaction uses. After a restart, the next transaction increments past it
            // again.
            IncrementRrnoSeed();
            lsh.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), ConfigKey_seqnum, _trans_seqnum + "");
            interac.hostControlData = FirstDataControlData.createTransReqControlData(_keyCheck, _deviceSerial);
        }
    }

    final void IncrementRrnoSeed() {
        // This wraps at the top of the range: 999999 becomes 1000000, which is then reset to 1.
        _trans_seqnum++;
        if(_trans_seqnum > MaxTransSeqnum)
            _trans_seqnum = MinTransSeqnum;
        logger.v("RRNO sequence number incremented; new sequence number is " + _trans_seqnum + " (" + interacSequenceNumber() + ")");
    }

    @Override
    public HostSupportAction afterBadAuthResponse(InteracData interac, HostResponseData rspData) {
        return doAfterAuthorize(interac, rspData, true);
    }

    @Override
    public HostSupportAction afterAuthorize(InteracData interac, HostResponseData rspData) {
        return doAfterAuthorize(interac, rspData, false);
    }

    final HostSupportAction doAfterAuthorize(InteracData interac, HostResponseData rspData, boolean badAuth) {
        // Request new keys if the host's response says they are needed.

        if(interac.interacMode) {
            // parse returns an empty object for null or empty HCD, so the result is NONE. Only an
            // "FDCH:TP" reply with "1" in field 4 sets newKeysNeeded.
            FirstDataControlData hcd = FirstDataControlData.parse(rspData.getHostControlData());
            if (hcd.newKeysNeeded)
                return HostSupportAction.REQUEST_KEYS;
        }
        return HostSupportAction.NONE;
    }

    @Override
    public void afterKeyLoad(InteracData interac, HostResponseData rspData, boolean keyExchange) {
        // Sanity checks
        if(rspData.getHostControlData() == null)
            throw new IllegalStateException("Missing HCD");

        // A key exchange reply must carry the suffix, key check and trace number. A transaction
        // key load only updates the key check.
        if(keyExchange)
            afterKeyExchange(interac, rspData);
        else
            afterTransKeyLoad(interac, rspData);
    }

    final void afterKeyExchange(InteracData interac, HostResponseData rspData) {
        FirstDataControlData hcd = FirstDataControlData.parse(rspData.getHostControlData());

        String hcdTidSuffix = hcd.tidSuffix;
        String hcdKeyCheck = hcd.keyCheck;
        String hcdRRNO = hcd.traceNumber;

        // The suffix must be exactly two characters so that interacSequenceNumber stays 12
        // characters long.
        if(hcdTidSuffix == null || hcdTidSuffix.length() != 2)
            throw new IllegalStateException("Missing/invalid term ID in HCD");
        if(hcdKeyCheck == null)
            throw new IllegalStateException("Missing Key Check in HCD");
        if(hcdRRNO == null)
            throw new IllegalStateException("Missing Trace Number in HCD");

        _tidsuffix = hcd.tidSuffix;
        _keyCheck = hcdKeyCheck;
        // The host's trace number is copied straight onto this transaction; the local counter is
        // left unchanged.
        interac.interacSequenceNumber = hcdRRNO;
        lsh.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), ConfigKey_termid, _tidsuffix);
        lsh.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), ConfigKey_keyCheck, _keyCheck);
    }

    final void afterTransKeyLoad(InteracData interac, HostResponseData rspData) {
        FirstDataControlData hcd = FirstDataControlData.parse(rspData.getHostControlData());

        String hcdKeyCheck = hcd.keyCheck;
        if(hcdKeyCheck == null)
            throw new IllegalStateException("Missing Key Index in HCD");

        _keyCheck = hcdKeyCheck;
        lsh.storeLaneConfigSetting(deviceProperties.getSerialNumber2(), ConfigKey_keyCheck, _keyCheck);
    }

    @Override
    public String interacSequenceNumber() {
        // For example, suffix "07" and counter 42 give "0000" + "07" + "000042" = "000007000042".
        return "0000" + _tidsuffix + String.format(Locale.ENGLISH, "%06d", _trans_seqnum);
    }

    @Override
    public MacCalculator getMacCalculator() {
        return macCalculator;
    }

    @Override
    public boolean areKeysChanged(HostResponseData rspData) {
        KeyData kd = rspData.getKeyData();
        // The presence of any one of the MAC, PIN or field keys counts as a change.
        return (kd.getMacKey() != null || kd.getPinKey() != null || kd.getFieldKey() != null);
    }

    @Override
    public void onBeforeMacCalculation(InteracData interac) {
        // Replacing UNSPECIFIED with CHECKING makes the MAC processing code "002000" (or "200020"
        // for a refund) instead of the all-zero code.
        if (interac.accountType == AccountType.UNSPECIFIED) {
            interac.accountType = AccountType.CHECKING;
        }
    }

    @Override
    public String getMacTerminalId() {
        return null;
    }

    @Override
    public boolean isFollowupRequired(InteracData interac) {
        return false;
    }

    /** The terminal device serial number */
    String _deviceSerial;

    /** The terminal ID suffix */
    String _tidsuffix;

    /** The key check value */
    String _keyCheck;
}

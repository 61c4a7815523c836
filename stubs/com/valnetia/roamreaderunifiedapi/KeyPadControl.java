package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): a reader's keypad, as the project's managers
// implement it; keeps the PIN kind of the entry in progress.
public abstract class KeyPadControl {
    public enum PinByPassOption { PinByPassOptionDefault, PinByPassOptionNotAllowed, PinByPassOptionAllowedRedKey, PinByPassOptionAllowedEnterKey }

    protected enum PIN_TYPE { NONE, MASTER_SESSION_PIN, TDES_BLOCK_PIN }

    protected boolean canCallCancelWait;
    protected String mOnGuardEncryptedPan;
    private PIN_TYPE pinType = PIN_TYPE.NONE;

    protected void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    protected PIN_TYPE getPinType() {
        return pinType;
    }

    public abstract void captureKeyPress(Integer timeOutInSec, DeviceResponseHandler handler);

    public abstract void collectKeyedCardData(DeviceResponseHandler handler);

    public abstract void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler);

    public abstract void collectTipAmount(DeviceResponseHandler handler);

    public abstract void collectZipCode(DeviceResponseHandler handler);

    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String prompt, String pan, String cardholderName,
            Boolean isPinRequired, Integer timeout, DeviceResponseHandler handler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String prompt, String pan, String cardholderName,
            String encryptedPan, Boolean isPinRequired, Integer timeout, DeviceResponseHandler handler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String prompt, String clearPan, String cardholderName,
            String encryptedPan, Boolean isPinRequired, Integer timeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler);

    public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String prompt, String keyedPan, String cardholderName,
            Boolean isPinRequired, Integer timeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler);
}

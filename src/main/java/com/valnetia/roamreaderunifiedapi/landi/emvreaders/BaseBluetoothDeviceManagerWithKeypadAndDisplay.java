/*
 * Gives a Bluetooth reader its display, keypad and application-selection commands. Each control
 * method either rejects bad arguments at once, posting a map of the command, ResponseCode.Error
 * and ErrorCode.InvalidParameters to the handler on the UI thread, or builds a command string and
 * wraps it in a RuaCommand. That RuaCommand carries the shared mTimeout and runs on
 * communicationManager. Replies reach the caller's handler through an adapter. The two controls
 * are inner classes, so they share the outer manager's fields. They are created on first request
 * and cached, and the PIN and keyed-entry calls write pin type and canCallCancelWait into that
 * shared state.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.util.EnumMap;
import java.util.List;

/**
 * Base Class for Bluetooth Device Manager
 *
 */
abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends BaseDeviceManager {
    /**
     * As an inner class, every method here reaches the outer manager's communicationManager,
     * mTimeout and postResponseOnUiThread directly.
     */
    protected class BaseDisplayControl implements DisplayControl {
        public BaseDisplayControl(LandiReader reader) {
        }

        @Override
        public void changeBackgroundImage(String fileName, DeviceResponseHandler deviceResponseHandler) {
            // A null file name is answered locally with an InvalidParameters error, and the return
            // keeps anything from being sent to the device.
            if (null == fileName) {
                EnumMap<Parameter, Object> cmdResponse = new EnumMap<>(Parameter.class);
                cmdResponse.put(Parameter.Command, Command.ChangeBackgroundImage);
                cmdResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                cmdResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, cmdResponse);
                return;
            }

            // The helper turns the file name into the device command string, and the reply comes
            // back through ResponseHandlerAdapter under the manager's mTimeout.
            String meps = LandiCommandHelper.getChangeBackgroundImageCommand(fileName);
            new RuaCommand(Command.ChangeBackgroundImage, meps, mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
        }

        @Override
        public void clearDisplay(DeviceResponseHandler handler) {
            new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler handler) {
            new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(enable), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler handler) {
            new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void showMenuOptions(String title, List<String> row_value, DisplayTextCharset displayTextCharset, DeviceResponseHandler handler) {
            // An empty row list is refused without contacting the device. row_value must not be
            // null, since size() is called on it before any other check.
            if (row_value.size() == 0) {
                EnumMap<Parameter, Object> enumMap = new EnumMap<>(Parameter.class);
                enumMap.put(Parameter.Command, Command.CustomMenuSelection);
                enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(handler, enumMap);
            } else {
                // The title, rows and charset all go into one CustomMenuSelection command.
                new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(title, row_value, displayTextCharset), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
            }
        }

        @Override
        public void writeText(final Integer row, final Integer column, final DisplayTextCharset charset, final String text,
                              final DeviceResponseHandler deviceResponseHandler) {
            // Row and column are both required, and the EMVL9 charset is refused here. The text
            // itself is not checked before it is handed to the helper.
            if (row == null || column == null || charset == DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> enumMap = new EnumMap<>(Parameter.class);
                enumMap.put(Parameter.Command, Command.DisplayText);
                enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, enumMap);
            } else {
                new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, column, charset, text), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
            }
        }
    }

    /**
     * Keypad operations follow the same pattern: build the command string, send it as a
     * RuaCommand, and adapt the reply for the caller's handler.
     */
    protected class BaseKeypadControl extends com.valnetia.roamreaderunifiedapi.KeyPadControl {
        BaseKeypadControl(LandiReader reader) {
        }

        @Override
        public void captureKeyPress(Integer timeOutInSec, DeviceResponseHandler deviceResponseHandler) {
            // timeOutInSec goes into the command string, while mTimeout is the separate limit
            // given to RuaCommand.
            new RuaCommand(Command.CaptureKeyPress, LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(timeOutInSec), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler handler) {
            new RuaCommand(Command.CollectKeyedCardData, LandiCommandHelper.getCollectKeyedCardDataCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void collectTipAmount(DeviceResponseHandler handler) {
            // Tip and zip-code collection share one helper and differ only in the Command passed.
            // Both embed collectTimeoutInSec, 60 seconds unless changed, in the command string.
            Command collectTipAmount = Command.CollectTipAmount;
            new RuaCommand(collectTipAmount, LandiCommandHelper.getKeypadCollectCommand(collectTipAmount, collectTimeoutInSec),
                    mTimeout)
                    .execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void collectZipCode(final DeviceResponseHandler handler) {
            Command zipCode = Command.CollectZipCode;
            new RuaCommand(zipCode, LandiCommandHelper.getKeypadCollectCommand(zipCode, collectTimeoutInSec), mTimeout)
                    .execute(communicationManager, new ResponseHandlerAdapter(handler));
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String szPrompt, String pan, String cardholderName,
                Boolean isPinReqFlag, Integer timeout,
                DeviceResponseHandler deviceResponseHandler) {
            // Unlike the TDES prompts below, this variant sends its arguments to the helper
            // without any local validation.
            final String xx = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(languageCode, szPrompt, pan, cardholderName,
                    isPinReqFlag, timeout);
            // The pin type is recorded before sending. canCallCancelWait is set only after execute
            // has been called, while the TDES variants set it before.
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            final RuaCommand cmd = new RuaCommand(Command.KeyPadControl, xx, mTimeout);
            cmd.execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
            canCallCancelWait = true;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String szPrompt, String pan, String cardholderName,
                String encryptedPan,
                Boolean isPinReqFlag, Integer timeout,
                DeviceResponseHandler deviceResponseHandler) {
            // Forwards to the full overload with PinByPassOptionDefault, so it gets that
            // overload's checks, including the required cardholder name.
            promptPinTDESBlockWithEncryptedPAN(
                    languageCode,
                    szPrompt,
                    pan,
                    cardholderName,
                    encryptedPan,
                    isPinReqFlag,
                    timeout,
                    PinByPassOption.PinByPassOptionDefault,
                    deviceResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(
                LanguageCode languageCode,
                String szPrompt,
                String keyedPan,
                String cardholderName,
                Boolean isPinReqFlag,
                Integer timeout,
                PinByPassOption pinByPassOption,
                DeviceResponseHandler deviceResponseHandler) {

            // 0xFFFF is 65535, so a timeout of 70000 is refused while 65535 passes. A null timeout
            // throws when it is unboxed for the comparison. A cardholder name is not required on
            // this path.
            if (timeout > 0xFFFF || TextUtils.isEmpty(szPrompt) || TextUtils.isEmpty(keyedPan)) {
                // bad request
                EnumMap<Parameter, Object> enumMap = new EnumMap<>(Parameter.class);
                enumMap.put(Parameter.Command, Command.KeyPadControl);
                enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, enumMap);
            } else {
                // mOnGuardEncryptedPan comes from the outer manager's state and goes into the
                // command next to the keyed PAN.
                final String command = LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(languageCode, szPrompt, keyedPan,
                        cardholderName, isPinReqFlag, timeout, pinByPassOption, mOnGuardEncryptedPan);
                // Pin type and the cancel flag are both set before the command is sent.
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, command, mTimeout)
                        .execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
            }
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String szPrompt, String clearPan, String cardholderName,
                String encryptedPan,
                Boolean isPinReqFlag, Integer timeout, PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler) {
            // This path also requires a cardholder name. encryptedPan is passed through without
            // being checked.
            if (timeout > 0xFFFF || TextUtils.isEmpty(szPrompt) || TextUtils.isEmpty(clearPan) || TextUtils.isEmpty(cardholderName)) {
                // bad request
                EnumMap<Parameter, Object> enumMap = new EnumMap<>(Parameter.class);
                enumMap.put(Parameter.Command, Command.KeyPadControl);
                enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, enumMap);
            } else {
                final String command = LandiCommandHelper
                        .getPromptPinTDESBlockWithEncryptedPAN(languageCode, szPrompt, clearPan, cardholderName, encryptedPan, isPinReqFlag, timeout,
                                pinByPassOption);
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, command, mTimeout)
                        .execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
            }
        }

        /**
         * The request is built inline rather than by the helper, and the cancel flag is set before
         * anything else.
         */
        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler deviceResponseHandler) {
            canCallCancelWait = true;
            // The fixed prefix is followed by a two-character code for the KeyedData choice and a
            // closing "00". For example, ExceptCVVKeyedOnly gives "FF8401" + "06" + "00" =
            // "FF84010600".
            StringBuilder request = new StringBuilder("FF8401");
            if (keyedData == KeyedData.AllDataSwipeOrKeyed) {
                request.append("00");
            } else if (keyedData == KeyedData.ExceptCVVSwipeOrKeyed) {
                request.append("01");
            } else if (keyedData == KeyedData.ExceptCVVChipOrSwipeOrKeyed) {
                request.append("02");
            } else if (keyedData == KeyedData.OnlyCVV) {
                request.append("03");
            } else if (keyedData == KeyedData.OnlyCVVFourDigitsAllowed) {
                request.append("04");
            } else if (keyedData == KeyedData.AllDataKeyedOnly) {
                request.append("05");
            } else if (keyedData == KeyedData.ExceptCVVKeyedOnly) {
                request.append("06");
            }
            // The trailing "00" is appended for every choice, after the selection code.
            request.append("00");
            new RuaCommand(Command.CollectKeyedCardData, request.toString(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
        }
    }

    /**
     * Seconds embedded in the tip and zip-code collect commands. It is shared by both keypad
     * collect calls.
     */
    private int collectTimeoutInSec = 60;

    @Override
    public DisplayControl getDisplayControl() {
        // The display control is built once, on first request, and the same instance is returned
        // afterwards.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // The keypad control is created lazily and cached in the same way, so its state persists
        // across calls.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }


    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        // The reply is adapted by LandiReader.DeviceResponseAdapter rather than the
        // ResponseHandlerAdapter used by the control classes.
        new RuaCommand(Command.SetApplicationSelectionFlag, LandiCommandHelper.getApplicationSelectionFlagCommand(option), mTimeout)
                .execute(communicationManager, new LandiReader.DeviceResponseAdapter(handler));
    }


}

package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): maps between the Landi link channels and the
// API's communication types, and reader progress codes to progress messages.
public final class LandiHelper {
    private static final ProgressMessage[] PROGRESS = {
            ProgressMessage.CommandSent, ProgressMessage.CardInserted, ProgressMessage.SwipeDetected, ProgressMessage.TapDetected,
            ProgressMessage.PleaseRemoveCard, ProgressMessage.CardRemoved, ProgressMessage.PinEntryInProgress,
            ProgressMessage.WaitingforCardSwipe, ProgressMessage.PresentCardAgain, ProgressMessage.ICCErrorSwipeCard,
    };

    private LandiHelper() {
    }

    public static CommunicationType getCommunicationType(DeviceCommunicationChannel channel) {
        switch (channel) {
            case AUDIOJACK:
                return CommunicationType.AudioJack;
            case BLUETOOTH:
                return CommunicationType.Bluetooth;
            default:
                return CommunicationType.Usb;
        }
    }

    /** 0 audio jack, 1 Bluetooth, 2 USB HID, 3 USB TLV (the DeviceConnectionInfo channel numbers). */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(int channel) {
        switch (channel) {
            case 1:
                return DeviceCommunicationChannel.BLUETOOTH;
            case 2:
                return DeviceCommunicationChannel.USB_HID;
            case 3:
            case 4:
                return DeviceCommunicationChannel.USB_TLV;
            default:
                return DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    /** The message of the reader's progress code (first byte, hex); Unknown for a code not listed. */
    public static ProgressMessage getProgressMessage(String progressHex) {
        if (progressHex == null || progressHex.length() < 2) {
            return ProgressMessage.Unknown;
        }
        int code = Integer.parseInt(progressHex.substring(0, 2), 16);
        return code < PROGRESS.length ? PROGRESS[code] : ProgressMessage.Unknown;
    }
}

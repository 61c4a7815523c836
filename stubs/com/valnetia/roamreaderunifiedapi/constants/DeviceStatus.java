package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the result of opening a reader.
public enum DeviceStatus {
    OPEN_DEVICE_SUCCESS, OPEN_DEVICE_FAILED, UNKNOWN;

    /** 0 (the Landi open result for success) is success, a negative result is a failure. */
    public static DeviceStatus getReaderState(int openResult) {
        if (openResult == 0) {
            return OPEN_DEVICE_SUCCESS;
        }
        return openResult < 0 ? OPEN_DEVICE_FAILED : UNKNOWN;
    }

    /** An idle swiper is open, one waiting for its device is not. */
    public static DeviceStatus getReaderState(com.bbpos.swiper.SwiperController.SwiperControllerState state) {
        if (state == com.bbpos.swiper.SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE) {
            return OPEN_DEVICE_FAILED;
        }
        return state == com.bbpos.swiper.SwiperController.SwiperControllerState.STATE_IDLE ? OPEN_DEVICE_SUCCESS : UNKNOWN;
    }
}

package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

// Stand-in for the BBPOS swiper API (reader vendor SDK, not served): the audio jack card swiper. The swiper is a device
// stand-in: plug() attaches it, with the track data of the next swipe; without one it reports no device.
public class SwiperController {
    public enum SwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING }

    public enum DecodeResult { DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_CARD_NOT_SUPPORTED, DECODE_UNKNOWN_ERROR }

    public interface SwiperStateChangedListener {
        void onCardSwipeDetected();

        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeResult decodeResult);

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onError(String error);

        void onGetKsnCompleted(String ksn);

        void onInterrupted();

        void onNoDeviceDetected();

        void onSwiperHere(boolean status);

        void onTimeout();

        void onWaitingForCardSwipe();

        void onWaitingForDevice();
    }

    private static SwiperController instance;
    private static boolean plugged;
    private static HashMap<String, String> nextSwipe;
    private static String ksn = "FFFF9876543210E00001";

    private final SwiperStateChangedListener listener;
    private SwiperControllerState state = SwiperControllerState.STATE_IDLE;

    private SwiperController(SwiperStateChangedListener listener) {
        this.listener = listener;
    }

    /** Plugs the swiper in (swipe: the decode data of the next swipe, or null) or, with plugged false, takes it out. */
    public static void plug(boolean isPlugged, HashMap<String, String> swipe) {
        plugged = isPlugged;
        nextSwipe = swipe;
    }

    public static SwiperController createInstance(Context context, SwiperStateChangedListener listener) {
        instance = new SwiperController(listener);
        return instance;
    }

    public static SwiperController getInstance() {
        return instance;
    }

    public static String getSwiperAPIVersion() {
        return "stand-in-1.0";
    }

    /** formatID, encrypted track and partial track joined as one hex block, each with its length. */
    public static String packEncTrackData(String formatId, String encTrack, String partialTrack) {
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{formatId, encTrack, partialTrack}) {
            String v = s == null ? "" : s;
            sb.append(String.format("%04X", v.length() / 2)).append(v);
        }
        return sb.toString();
    }

    public SwiperControllerState getSwiperControllerState() {
        return plugged ? state : SwiperControllerState.STATE_WAITING_FOR_DEVICE;
    }

    public boolean isDevicePresent() {
        return plugged;
    }

    public void isSwiperHere() {
        listener.onSwiperHere(plugged);
    }

    public void getSwiperKsn() {
        if (plugged) {
            listener.onGetKsnCompleted(ksn);
        } else {
            listener.onNoDeviceDetected();
        }
    }

    public String getSwiperFirmwareVersion() {
        return plugged ? "G4X-STANDIN-1.0" : null;
    }

    /** Waits for a swipe: the plugged swipe data is decoded at once, else the swiper keeps waiting. */
    public void startSwiper() {
        if (!plugged) {
            listener.onNoDeviceDetected();
            return;
        }
        state = SwiperControllerState.STATE_RECORDING;
        listener.onWaitingForCardSwipe();
        if (nextSwipe != null) {
            HashMap<String, String> swipe = nextSwipe;
            nextSwipe = null;
            listener.onCardSwipeDetected();
            state = SwiperControllerState.STATE_IDLE;
            listener.onDecodeCompleted(swipe);
        }
    }

    public void stopSwiper() {
        state = SwiperControllerState.STATE_IDLE;
    }

    public void deleteSwiper() {
        state = SwiperControllerState.STATE_IDLE;
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Ignored in this stub: only plug() changes the state, and onDevicePlugged or
     * onDeviceUnplugged never comes, unlike the SDK.
     */
    public void setDetectDeviceChange(boolean detect) {
    }

    public void setFskRequired(boolean required) {
    }

    /**
     * Ignored in this stub, so onTimeout never comes; the SDK ends the wait for a swipe after this
     * time.
     */
    public void setSwipeTimeout(double seconds) {
    }

    public void setChargeUpTime(double seconds) {
    }

    public void setKsnChargeUpTime(double seconds) {
    }
}

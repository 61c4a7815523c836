/*
 * Card data built from track strings, an optional PAN and an encryption mode name. The
 * five-argument constructor cleans the tracks once at construction, either decoding hex tracks and
 * stripping sentinels or keeping them as given. The getters then prefer the PAN over the stored
 * tracks, and report the encryption mode from a name compared without regard to case. The
 * RawCardData parent receives track 2 as US-ASCII bytes exactly as passed in, before any cleaning.
 */
package com.valrefen.rua.card

import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.util.MsrTrackDataFormatter

internal class RuaRawCardData(
    track1DataArg: String?,
    track2DataArg: String,
    private val pan: String?,
    private val encryptionModeName: String?,
) : RawCardData(track2DataArg.toByteArray(Charsets.US_ASCII), null) {
    /**
     * These are vars so the secondary constructor can overwrite them after the primary constructor
     * has run.
     */
    private var track1Data: String? = track1DataArg
    private var track2Data: String? = track2DataArg

    constructor(
        track1Data: String?,
        track2Data: String,
        pan: String?,
        encryptionModeName: String?,
        msrTrackDataFormat: String?,
    ) : this(track1Data, track2Data, pan, encryptionModeName) {
        // Without a track data format the tracks are hex-encoded and get decoded here
        if (msrTrackDataFormat.isNullOrEmpty()) {
            this.track1Data =
                if (track1Data == "null" || track1Data.isNullOrEmpty()) {
                    // A missing track 1, either empty or the literal text "null", falls back to
                    // the PAN, which may itself be null.
                    pan
                } else {
                    removeSentinels(MsrTrackDataFormatter.parseHexTrackData(track1Data))
                }
            this.track2Data =
                if (track2Data == "null" || track2Data.isEmpty()) {
                    // Track 2 is never left null: it becomes the PAN, or the literal text "null"
                    // when there is no PAN.
                    pan ?: "null"
                } else {
                    removeSentinels(MsrTrackDataFormatter.parseHexTrackData(track2Data))
                }
        } else {
            this.track1Data =
                if (track1Data == "null" || track1Data.isNullOrEmpty()) {
                    pan
                } else {
                    track1Data
                }
            this.track2Data =
                if (track2Data == "null" || track2Data.isEmpty()) {
                    pan ?: "null"
                } else {
                    track2Data
                }
        }
    }

    /**
     * A usable PAN always wins over the track, so the stored track data is only returned when the
     * PAN is null, empty or "null".
     */
    override fun getTrack1Data(): String? =
        if (pan.isNullOrEmpty() || pan == "null") track1Data else pan

    override fun getTrack2Data(): String? =
        if (pan.isNullOrEmpty() || pan == "null") track2Data else pan

    /**
     * The comparison ignores case and is false for a null name, so null or any name other than
     * "onguard" gives NONE.
     */
    override fun getEncryptionMode(): CardEncryptionMode =
        if (encryptionModeName.equals("onguard", true)) {
            CardEncryptionMode.ONGUARD
        } else {
            CardEncryptionMode.NONE
        }

    override fun getRawCardType(): RawCardData.RawCardType = RawCardData.RawCardType.CARD

    override fun getCardHolderName(): String = ""

    override fun getExpirationDate(): String = ""

    /**
     * The input must not be empty, because first() is called on it. For example, ";1234=5678?"
     * becomes "1234=5678", and "%B12?" becomes "B12".
     */
    private fun removeSentinels(trackData: String): String {
        return if (trackData.first() == ';' || trackData.first() == '%') {
            trackData.drop(1).removeSuffix("?")
        } else {
            trackData.removeSuffix("?")
        }
    }
}

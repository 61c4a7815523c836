package com.valrefen.ram.card

import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.util.ImmutableByteBuffer

/**
 * A swipe as read, for a raw card read: tracks 1 and 2 (or the PAN), encrypted once the reader sent a KSN for it.
 */
class RamRawCardData(
    private val track1: String?,
    private val track2: String,
    private val pan: String?,
    private val encryptionModeName: String?,
) : RawCardData(track2.toByteArray(Charsets.US_ASCII)) {
    /**
     * Set once and never cleared; from then on getEncryptionMode reports TDES whatever
     * encryptionModeName says.
     */
    private var encrypted = false

    fun setIsEncrypted() {
        encrypted = true
    }

    fun isEncrypted(): Boolean = encrypted

    /**
     * When a PAN is given, both track getters return the PAN in place of the tracks; a null or
     * empty PAN leaves the tracks as read.
     */
    override fun getTrack1Data(): String? = if (pan.isNullOrEmpty()) track1 else pan

    override fun getTrack2Data(): String? = if (pan.isNullOrEmpty()) track2 else pan

    /**
     * A null mode name compares as not equal, so it gives NONE unless the data was marked
     * encrypted.
     */
    override fun getEncryptionMode(): CardEncryptionMode =
        if (encrypted || encryptionModeName.equals("tdes", true)) CardEncryptionMode.TDES else CardEncryptionMode.NONE

    override fun getRawCardType(): RawCardData.RawCardType = RawCardData.RawCardType.CARD

    /**
     * The second '^' field of track 1, so "B123^DOE/JOHN^..." gives "DOE/JOHN". It is empty when
     * track 1 is null or has no '^'.
     */
    override fun getCardHolderName(): String = track1?.split('^')?.getOrNull(1)?.trim() ?: ""

    /**
     * The first four characters after '=' in track 2, or empty when there is no '='.
     */
    override fun getExpirationDate(): String = track2.substringAfter('=', "").take(4)

    companion object {
        /** The tracks of a swipe that could not be read as a card, as they came. */
        @Throws(PoiLibFailureException::class)
        fun cardFromRawMsrData(response: ImmutableByteBuffer): RamRawCardData {
            val tracks = RamCardData.parseTracks(response, 0)
            // A missing track 2 becomes "", because the constructor needs a non-null track 2 for
            // the raw bytes.
            return RamRawCardData(tracks[1], tracks[2] ?: "", null, null)
        }
    }
}

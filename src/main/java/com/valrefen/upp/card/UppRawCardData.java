package com.valrefen.upp.card;

import com.valrefen.poilib.CardEncryptionMode;
import com.valrefen.poilib.RawCardData;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.vas.VasData;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Raw card data taken from track bytes, VAS data or OnGuard output. The track constructors parse
 * the bytes at construction time.
 */
public class UppRawCardData extends RawCardData {

  public UppRawCardData(final byte[] trackData) {
    super(trackData);

    encryptionMode = CardEncryptionMode.UNKNOWN;
    parseTrackData();
    rawCardType = RawCardType.CARD;
  }

  /**
   * VAS data leaves the track fields, the encryption mode, the name and the expiry null.
   */
  public UppRawCardData(final List<VasData> vasData) {
    super(vasData);
    rawCardType = RawCardType.VAS;
  }

  /** Construct an unencrypted copy with the given track data. */
  private UppRawCardData(final byte[] trackData, final String track1Data, final String track2Data) {
    super(trackData);

    encryptionMode = CardEncryptionMode.NONE;
    // parseTrackData reads the name and expiry from the original bytes; the track strings passed
    // in then replace its tracks, so the truncated track 2 from manualCardEntry is kept.
    parseTrackData();
    this.track1Data = track1Data;
    this.track2Data = track2Data;
    rawCardType = RawCardType.CARD;
  }

  public UppRawCardData (final byte[] originalTrackData, final OnGuardCardData onGuardCardData) {
    super(originalTrackData);

    // Data is either encrypted or present in cleartext.
    encryptionMode = onGuardCardData.isEncrypted() ? CardEncryptionMode.ONGUARD : CardEncryptionMode.NONE;
    track1Data = onGuardCardData.getTrack1();
    track2Data = onGuardCardData.getTrack2();
    cardHolderName = onGuardCardData.getCardHolderName();
    expirationDate = onGuardCardData.getExpiryDate();
    rawCardType = RawCardType.CARD;
  }

  /**
   * Keeps track 1 and cuts track 2 at '='. A null track 2 passes through unchanged.
   */
  static UppRawCardData manualCardEntry(final UppRawCardData originalData) {
    String newTrack2 = originalData.track2Data;
    if (newTrack2 != null && newTrack2.contains("=")) {
      newTrack2 = newTrack2.substring(0, newTrack2.indexOf('='));
    }

    return new UppRawCardData(
        originalData.data, originalData.track1Data, newTrack2);
  }

  private void parseTrackData() {
    // track 1 and track 2 are separated by 1C (28) so we need to split the data
    final ImmutableByteBuffer trackData = ImmutableByteBuffer.create(data);

    final int separator = trackData.indexOf((byte)0x1C);
    if (separator != -1) {
      track1Data = trackData.parseAsString(0, separator, StandardCharsets.US_ASCII);
      // Track 2 runs from just after the first 0x1C up to the next 0x1C, or to the end of the
      // data.
      track2Data = trackData.sliceUntil(separator + 1, (byte) 0x1C).parseAsString(StandardCharsets.US_ASCII);

      parseTrack1Data();
      // If both tracks are present, the expiry from track 2 replaces the one from track 1.
      parseTrack2Data();
      // Both branches set NONE, overriding the UNKNOWN set by the caller.
      encryptionMode = CardEncryptionMode.NONE;
    } else {
      // everything is track 2
      track2Data = trackData.parseAsString(StandardCharsets.US_ASCII);

      parseTrack2Data();
      encryptionMode = CardEncryptionMode.NONE;
    }
  }

  private void parseTrack1Data() {
    // save off the cardholder name and expiration date from the raw card
    String[] track1PlusParsed = track1Data.split("\\^");
    if (track1PlusParsed.length > 1) {
      cardHolderName = track1PlusParsed[1];
      if (track1PlusParsed.length > 2) {
        // format is currently YYMM and we are converting to MM/YY
        expirationDate = track1PlusParsed[2].substring(2, 4) + "/" + track1PlusParsed[2].substring(0, 2);
      }
    }
  }

  private void parseTrack2Data() {
    String[] track2PlusParsed = track2Data.split("=");
    if(track2PlusParsed.length > 1) {
      // format is currently YYMM and we are converting to MM/YY
      expirationDate = track2PlusParsed[1].substring(2, 4) + "/" + track2PlusParsed[1].substring(0, 2);
    }
  }

  private String track1Data;
  private String track2Data;
  private CardEncryptionMode encryptionMode;
  private RawCardType rawCardType;
  private String cardHolderName;
  private String expirationDate;

  @Override
  public String getTrack1Data() {
    return track1Data;
  }

  @Override
  public String getTrack2Data() {
    return track2Data;
  }

  @Override
  public CardEncryptionMode getEncryptionMode() {
    return encryptionMode;
  }

  @Override
  public RawCardType getRawCardType() {
    return rawCardType;
  }

  @Override
  public String getCardHolderName() {
    return cardHolderName;
  }

  @Override
  public String getExpirationDate() {
    return expirationDate;
  }
}

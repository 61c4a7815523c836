/*
 * Holds the card details for one payment, built either from OnGuard reader output or from raw
 * track data. The OnGuard constructors mask the PAN, rebuild masked track 1 and track 2 and keep
 * the encrypted data and KSN. The raw-data constructor fills in only the masked PAN, BIN and entry
 * mode, and keeps the raw data. The accessors return the stored fields. The one exception is that
 * both encryptedTrackCombined and encryptedTrack1 return null. rawCardData is the only mutable
 * field and can be replaced through setRawCardData after construction.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.BasicCardData;
import com.valrefen.poilib.CardData;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.RawCardData;
import com.valrefen.poilib.util.StringUtil;

public final class UppCardData implements BasicCardData, CardData {

  // OnGuard encryption and masked track data
  private final boolean isEncrypted;
  private final String encryptedData;
  private final String ksn;
  private final String track1Masked;
  private final String track2Masked;

  private final String maskedPan;

  /** PAN masked with '0'; null for gift cards and raw card data */
  private final String maskedPanPinEntry;
  private final String expiryDate;

  // Common case
  private final PoiCardType cardType;
  private final String cardholderName;
  private final String msrType;
  private final String encryptionMode;
  private final String entryMode;
  private final boolean isInterac;

  // Less commonly needed data
  private final String bin;
  private final boolean hasChipServiceCode;

  /** OnGuard constructor */
  public UppCardData(OnGuardCardData onGuardCardData, CardSourceByte entryMode, PoiCardType poiCardType) {
    this(onGuardCardData, entryMode, poiCardType, null);
  }

  /** OnGuard constructor with alternate cardholder name */
  public UppCardData(OnGuardCardData onGuardCardData, CardSourceByte entryMode, PoiCardType poiCardType, String preferredCardholderName) {
    // Gift cards use the gift card masking and get no PIN-entry PAN.
    if(poiCardType == PoiCardType.GIFT_CARD){
      // Gift cards are first masked with '*' and then passed through the gift card masking.
      maskedPan = CardHelper.createMaskedPanGiftcard(CardHelper.createMaskedPan(onGuardCardData.getPanFirstSix(), onGuardCardData.getPanLastFour(), onGuardCardData.getPanLength(), '*'));
      maskedPanPinEntry = null;
    }else {
      maskedPan = CardHelper.createMaskedPan(onGuardCardData.getPanFirstSix(), onGuardCardData.getPanLastFour(), onGuardCardData.getPanLength(), '*');
      // The PIN-entry variant fills the hidden digits with '0' instead of '*'.
      maskedPanPinEntry = CardHelper.createMaskedPan(onGuardCardData.getPanFirstSix(), onGuardCardData.getPanLastFour(), onGuardCardData.getPanLength(), '0');
    }
    // The masked track 1 is rebuilt as 'B' + masked PAN + '^' + name + '^' + expiry + service
    // code. It uses the reader's name, not preferredCardholderName.
    track1Masked = String.format("B%s^%s^%s%s", maskedPan, onGuardCardData.getCardHolderName(), onGuardCardData.getExpiryDate(), onGuardCardData.getServiceCode());
    // The masked track 2 follows the PAN=expiry+service layout and also uses the masked PAN.
    track2Masked = String.format("%s=%s%s", maskedPan, onGuardCardData.getExpiryDate(), onGuardCardData.getServiceCode());

    encryptedData = onGuardCardData.getEncryptedData();
    ksn = onGuardCardData.getKsn();

    // The preferred name is used unless it is null or empty.
    cardholderName = StringUtil.isNullOrEmpty(preferredCardholderName) ? onGuardCardData.getCardHolderName() : preferredCardholderName;
    expiryDate = onGuardCardData.getExpiryDate();
    encryptionMode = "onguard";
    msrType = "ingenico";
    this.entryMode = entryMode.getAsEntryModeString();
    bin = onGuardCardData.getPanFirstSix();
    isEncrypted = onGuardCardData.isEncrypted();
    hasChipServiceCode = CardHelper.hasChipCardServiceCode(onGuardCardData.getServiceCode());
    this.cardType = poiCardType;
    // The OnGuard path starts with no raw data. A caller can attach it afterwards with
    // setRawCardData.
    rawCardData = null;
    isInterac = CardHelper.isInteracServiceCode(onGuardCardData.getServiceCode());
  }

  /**
   * This field is not final, so the setter can overwrite whatever a constructor stored.
   */
  private RawCardData rawCardData;
  public void setRawCardData(RawCardData rawCardData) {
    this.rawCardData = rawCardData;
  }

  public UppCardData(UppRawCardData uppRawCardData, PoiCardType poiCardType, CardSourceByte cardSourceByte) {
    // For manual entry, the raw data is replaced by a copy whose track 2 is cut at '='.
    if (cardSourceByte == CardSourceByte.MANUAL_ENTRY)
      uppRawCardData = UppRawCardData.manualCardEntry(uppRawCardData);

    String track2Data = uppRawCardData.getTrack2Data();
    // Everything from '=' onward is dropped so that only the PAN remains. For example,
    // "4111111111111111=2512101" becomes "4111111111111111".
    if(track2Data.contains("=")){
      track2Data = track2Data.substring(0, track2Data.indexOf('='));
    }
    // Track 2 must be non-null and hold at least six characters before '='. Otherwise contains or
    // substring throws.
    bin = track2Data.substring(0, 6);

    if(poiCardType == PoiCardType.GIFT_CARD){
      maskedPan = CardHelper.createMaskedPanGiftcard(track2Data);
    }else {
      maskedPan = CardHelper.createMaskedPan(track2Data, '*');
    }
    // No '0'-masked PAN is produced on the raw-data path.
    maskedPanPinEntry = null;

    this.track1Masked = null;
    this.track2Masked = null;

    encryptedData = null;
    ksn = null;

    this.cardholderName = null;
    this.expiryDate = null;
    this.encryptionMode = null;
    this.msrType = "ingenico";
    this.entryMode = cardSourceByte.getAsEntryModeString();

    isEncrypted = false;
    hasChipServiceCode = false;
    this.cardType = poiCardType;
    this.rawCardData = uppRawCardData;
    this.isInterac = false;
  }


  @Override
  public String cardHolderName() {
    return cardholderName;
  }

  @Override
  public String maskedCardNumber() {
    return maskedPan;
  }

  public String maskedPanPinEntry() {
    return maskedPanPinEntry;
  }

  @Override
  public String expiryDate() {
    return expiryDate;
  }

  @Override
  public boolean isInterac() {
    return isInterac;
  }

  @Override
  public String entryMode() {
    return entryMode;
  }

  @Override
  public String encryptionMode() {
    return encryptionMode;
  }

  @Override
  public String maskedTrack1() {
    return track1Masked;
  }

  @Override
  public String maskedTrack2() {
    return track2Masked;
  }

  @Override
  public String encryptedTrackCombined() {
    // Always null for both constructors.
    return null;
  }

  @Override
  public String encryptedTrack1() {
    // Always null for both constructors.
    return null;
  }

  @Override
  public String encryptedTrack2() {
    // The OnGuard encrypted data is exposed as track 2. It is null on the raw-data path.
    return encryptedData;
  }

  @Override
  public String ksn() {
    return ksn;
  }

  @Override
  public PoiCardType cardType() {
    return cardType;
  }

  @Override
  public String msrType() {
    return msrType;
  }

  @Override
  public String bin() {
    return bin;
  }

  @Override
  public boolean isEncrypted() {
    return isEncrypted;
  }

  @Override
  public boolean hasChipServiceCode() {
    return hasChipServiceCode;
  }

  @Override
  public RawCardData rawCardData() {
    return rawCardData;
  }
}

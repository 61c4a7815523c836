/*
 * Event of type LOOKUP_DCC_RATES that carries the bin, amount, card type and encrypted track 2
 * value a listener needs for a DCC rates lookup. Each value is stored exactly as passed, and none
 * is checked for null.
 */
package com.valrefen.poilib.flow;

import com.valrefen.poilib.PoiCardType;

import java.math.BigDecimal;

public class DccRatesLookupEvent extends PoiEvent {

  private final String bin;
  /**
   * Held as BigDecimal, so decimal amounts are kept without binary floating-point rounding.
   */
  private final BigDecimal amount;
  private final PoiCardType cardType;
  private final String encryptedTrack2;

  public DccRatesLookupEvent(String bin, BigDecimal amount, PoiCardType cardType, String encryptedTrack2) {
    super(PoiEventType.LOOKUP_DCC_RATES);
    this.bin = bin;
    this.amount = amount;
    this.cardType = cardType;
    this.encryptedTrack2 = encryptedTrack2;
  }

  public String getBin() {
    return bin;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  public PoiCardType getCardType() {
    return cardType;
  }

  public String getEncryptedTrack2() {
    return encryptedTrack2;
  }
}

/*
 * Mutable record of Interac transaction state with public fields: payment mode, encrypted PAN and
 * its length, host approval results, keys, control data, MAC block and key-change flags. It has no
 * behaviour, so any holder can read or overwrite every field.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.ControlData;
import com.valrefen.poilib.keys.KeyData;

import java.math.BigDecimal;

public final class InteracData {

  public boolean interacMode;
  public PaymentTransactionType paymentMode;
  public byte[] encryptedPan;
  public boolean verifiedResponse;
  public boolean cashBackTransaction;
  public String approvalCode;
  public BigDecimal approvedAmount;
  public AuthorizationStatus authorizationStatus;
  public KeyData keyData;
  public ControlData controlData;
  public AccountType accountType;
  public int panLength;
  public String interacSequenceNumber;
  public String macBlock;
  public boolean keysChanged;
  public String hostControlData;
  public String hostControlDataResponse;
  public BigDecimal finalPaymentAmount;
  public boolean newKeysPending;
}

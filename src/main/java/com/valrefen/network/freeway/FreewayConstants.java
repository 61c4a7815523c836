/*
 * Shared decision strings, numeric reason codes and a network name as compile-time constants,
 * which Java inlines into every class that reads them, so changing one requires those classes to
 * be recompiled.
 */
package com.valrefen.network.freeway;

public final class FreewayConstants {

  public static final String ACCEPT_DECISION = "ACCEPT";
  public static final String FAILURE_DECISION = "FAILURE";
  public static final String REJECT_DECISION = "REJECT";
  public static final String ERROR_DECISION = "ERROR";

  // Success reason code.
  public static final int APPROVED_REASON_CODE = 100;
  public static final int FASTA_ALREADY_ACK_REASON_CODE = 410;
  public static final int FASTA_TRANSACTION_ERROR_CODE = 409;

  public static final int OFFLINE_ACCEPT_REASON_CODE = 3021;
  public static final int OFFLINE_DECLINE_REASON_CODE = 3022;

  public static final String GIVEX_NETWORK = "GIVEX";
}

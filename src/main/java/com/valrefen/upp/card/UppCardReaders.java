package com.valrefen.upp.card;

import java.util.Set;

/**
 * Card readers that can be enabled for a payment.
 */
public enum UppCardReaders {
  /**
   * Magstripe
   */
  MSR,
  /**
   * Contact EMV
   */
  EMV,
  /**
   * Contactless
   */
  CLESS;

  /**
   * Build the reader letters string for the payment
   * @param readers readers to enable
   * @return string representation or null if none given
   */
  public static String buildReadersString(final Set<UppCardReaders> readers) {
    // Null and an empty set give the same result, null. An empty string is never returned.
    if (readers == null || readers.size() == 0)
      return null;

    final StringBuilder sb = new StringBuilder();
    // Letter order follows the set's iteration order, and a duplicate reader cannot appear.
    // Example: {MSR, CLESS} gives "MC".
    for (final UppCardReaders UppCardReaders : readers) {
      switch (UppCardReaders) {
        case MSR:
          sb.append("M");
          break;
        case EMV:
          sb.append("S");
          break;
        case CLESS:
          sb.append("C");
          break;
      }
    }

    return sb.toString();
  }
}

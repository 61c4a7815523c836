package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.NetworkData;

public final class InteracReversalHelper {
  /**
   * The header key that will have to be added to the request in order to pass back Interac code
   * data.
   */
  public static final String EXTRA_REVERSAL_DATA_HEADER = "ExtraVoidData";
  static final String POS_SEQ_NUM_ID = "DS";
  static final String HOST_CONTROL_DATA_ID = "HC";
  static final String MAC_VALUE_ID = "MV";

  private InteracReversalHelper() {}

  /**
   * Checks whether or not the passed in TransactionRequest is an Interac request, i.e. whether it
   * carries host control data in its network data.
   */
  public static boolean isInteracRequest(final TransactionRequest transactionRequest) {
    return transactionRequest != null && transactionRequest.networkData() != null && transactionRequest.networkData().hostControlData() != null;
  }

  /**
   * Generates the header data for the ExtraVoidData header that should be included when sending the
   * reversal request.
   */
  public static String formatHeaderData(final TransactionRequest transactionRequest) {
    final KeyValueFormatter formatter = new KeyValueFormatter();
    final NetworkData networkData = transactionRequest.networkData();

    formatter.add(MAC_VALUE_ID, networkData.mac());
    formatter.add(POS_SEQ_NUM_ID, networkData.posSeqNum());
    formatter.add(HOST_CONTROL_DATA_ID, networkData.hostControlData().getRawValue());
    return formatter.toString();
  }

  private static class KeyValueFormatter {
    private static final String VERSION_ID = "V";
    private static final String VERSION = "2";
    private static final char KV_BREAK = '=';
    private static final char DELIMITER = '|';
    private final StringBuilder sb;

    /**
     * Every header starts with the version pair, so the buffer is never empty after construction.
     */
    public KeyValueFormatter() {
      this.sb = new StringBuilder();
      add(VERSION_ID, VERSION);
    }

    private KeyValueFormatter add(String key, String value) {
      this.sb
          .append(key)
          .append(KV_BREAK)
          .append(value)
          .append(DELIMITER);
      return this;
    }

    /**
     * Drops the trailing delimiter. It mutates the buffer, so calling it twice would also cut the
     * last character of the data.
     */
    @Override
    public String toString() {
      if (this.sb.length() == 0) {
        return "";
      }
      this.sb.deleteCharAt(this.sb.length() - 1);
      return sb.toString();
    }
  }
}

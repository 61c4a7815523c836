package com.valrefen.upp.flow;

import com.valrefen.upp.UppContext;

abstract class AbstractKeyExchangeState extends AbstractUppDeviceState {

  /**
   * The key error fields stay set until clearKeyError; sendErrorEventAndFinish checks hasKeyError
   * first.
   */
  boolean hasKeyError;
  String errorMessage;
  int errorCode;

  AbstractKeyExchangeState(UppContext context) {
    super(context);
  }

  /**
   * Sets the current key error message.
   *
   * @param errorMessage message
   * @param errorCode error code
   */
  void setKeyExchangeError(String errorMessage, int errorCode) {
    hasKeyError = true;
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  void clearKeyError() {
    hasKeyError = false;
    errorMessage = null;
    // Resetting errorCode to 0 makes a cleared error look the same as one never set.
    errorCode = 0;
  }

}

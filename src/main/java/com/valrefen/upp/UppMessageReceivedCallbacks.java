package com.valrefen.upp;

/**
 * Callbacks for received messages and device communication errors
 */
interface UppMessageReceivedCallbacks
{
  /**
   * Receives each complete message parsed from the device.
   */
  void messageReceived(UppMessage uppMessage);

  void deviceCommError(String message, Exception e);
}

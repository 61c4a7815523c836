package com.valrefen.poilib.properties;

/**
 * Features bundle in poi devices that is intended to ratify the capability of any given device to perform certain actions. Not all POI devices are the same, and code can guard against
 * invoking features of a poi device that it does not nominally support.
 */
public abstract class PoiDeviceFeatures {

  /**
   * Whether the device supports cashback. If device.supportsCashback() returns true, device cashback
   * interfaces can be used. Otherwise they can NOT be used.
   * 
   * @return Whether the device supports cashback or not.
   */
  public boolean supportsCashback() {
    // Every feature here defaults to false, so a subclass must override a method to opt in to that
    // feature. Callers such as the printer and sigcap factories rely on these flags.
    return false;
  }

  /**
   * Whether the device supports being able to print.
   * 
   * @return Whether the device supports printing or not.
   */
  public boolean supportsPrinting() {
    // PoiPrinterFactory.from checks this flag before it hands out a PrinterDriver.
    return false;
  }

  /**
   * Whether the device supports barcode scanning. If device.supportsBarcodeScanning returns true,
   * device barcode scan methods can be used. Otherwise they can NOT be used.
   * 
   * @return Whether the device supports barcode scanning or not.
   */
  public boolean supportsBarcodeScanning() {
    return false;
  }

  /**
   * Does the device support the ability to accept manual PAN entry for a transaction's payment
   * method.
   *
   * @return
   */
  public boolean supportsManualEntry() {
    return false;
  }

  /**
   * Does the device support capturing a signature from the device. If device.supportsSignatureCapture
   * returns true, device signature capture methods can be used. Otherwise they can NOT be used.
   * 
   * @return
   */
  public boolean supportsSignatureCapture() {
    // PoiSigCapFactory.from checks this flag before it hands out a SigCapDriver.
    return false;
  }

  /**
   * Does the device support VAS reads.
   *
   * @return
   */
  public boolean supportsVasReads() {
    return false;
  }

  /**
   * Does the device support aid + app selection provided by the pos.
   * 
   * @return
   */
  public boolean supportsPosAidSelection() {
    return false;
  }

  /**
   * Does the device support declaring a list of line items used to create a transaction on a device.
   * 
   * @return
   */
  public boolean supportsLineItems() {
    return false;
  }

  /**
   * Whether the device supports UTF-8 encoding or not.
   * 
   * @return Whether the device supports UTF-8 encoding or not.
   */
  public boolean supportsUTF8Encoding() {
    // Unless this is overridden, callers see false and the device is treated as not handling
    // UTF-8.
    return false;
  }

}

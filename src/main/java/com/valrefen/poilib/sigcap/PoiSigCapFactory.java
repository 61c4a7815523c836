/*
 * Narrows a device driver to a SigCapDriver, accepting it only when its device's features report
 * signature capture and the driver object implements SigCapDriver.
 */
package com.valrefen.poilib.sigcap;

import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

/**
 * Factory for obtaining SigCapDrivers.
 */
public final class PoiSigCapFactory {
  private PoiSigCapFactory() {}

  public static SigCapDriver from(PoiDeviceDriver driver) throws PoiLibFailureException {
    // Short-circuit order lets each null check guard the next getter call, so a null driver
    // throws.
    if (driver != null
            && driver.getUnderlyingDevice() != null
            && driver.getUnderlyingDevice().getFeatures() != null
            && driver.getUnderlyingDevice().getFeatures().supportsSignatureCapture()
            && driver instanceof SigCapDriver) {
      return (SigCapDriver) driver;
    } else {
      throw new PoiLibFailureException("Device does not support sigcap!");
    }
  }
}

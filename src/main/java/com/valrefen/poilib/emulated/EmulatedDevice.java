/*
 * Bundles an emulated device: one features object, one properties object and one driver, each
 * created once at construction and returned by the getters. The driver is given this device, so
 * the lane and removal callbacks it fires and its getUnderlyingDevice report this same instance.
 */
package com.valrefen.poilib.emulated;

import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.properties.PoiDeviceFeatures;
import com.valrefen.poilib.properties.PoiDeviceProperties;

public class EmulatedDevice implements PoiDevice {
  private final PoiDeviceFeatures features = new EmulatedDeviceFeatures();
  private final PoiDeviceProperties properties = new EmulatedDeviceProperties();
  /**
   * Passing this from a field initializer hands the driver a reference before construction
   * finishes; the driver only stores it for later callbacks.
   */
  private final PoiDeviceDriver driver = new EmulatedDeviceDriver(this);

  @Override
  public PoiDeviceProperties getProperties() {
    return properties;
  }

  @Override
  public PoiDeviceFeatures getFeatures() {
    return features;
  }

  @Override
  public PoiDeviceDriver getDeviceDriver() {
    return driver;
  }
}

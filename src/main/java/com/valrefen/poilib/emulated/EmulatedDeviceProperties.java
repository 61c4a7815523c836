/*
 * Fixed identity for the emulated device: each getter returns a constant, with an ALWAYS_CONNECTED
 * connection type, empty serial numbers and labels, and a plain Object as extra device data.
 */
package com.valrefen.poilib.emulated;

import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.poilib.properties.PoiDeviceProperties;

import java.util.List;

class EmulatedDeviceProperties implements PoiDeviceProperties {
  public static final String DRIVER = "EMULATED";
  public static final String DEVICE_NAME = "Emulated Device";
  public static final String FIRMWARE = "1.0";
  public static final String MANUFACTURER_NAME = "ValreFen";

  @Override public PoiDeviceConnectionType getConnectionType() {
    // Reports ALWAYS_CONNECTED on every call; nothing in this class varies it.
    return PoiDeviceConnectionType.ALWAYS_CONNECTED;
  }

  /**
   * Always an empty object for the emulated device.
   */
  @Override
  public Object getExtraDeviceData() {
    return new Object();
  }

  @Override
  public Class getExtraDeviceDataClass() {
    return Object.class;
  }

  @Override
  public List<Configuration> getAdditionalConfigurations() {
    // Returns null rather than an empty list, so callers that iterate the result must check for
    // null first.
    return null;
  }

  @Override
  public String getDefaultLabel(int placement) {
    // The placement argument is ignored; every placement gets an empty label.
    return "";
  }

  @Override
  public String getDriver() {
    return DRIVER;
  }

  @Override
  public String getDriverVersion() {
    return "1.34.0";
  }

  @Override
  public String getFirmwareVersion() {
    return FIRMWARE;
  }

  @Override
  public String getManufacturerName() {
    return MANUFACTURER_NAME;
  }

  @Override
  public String getName() {
    return DEVICE_NAME;
  }

  @Override
  public String getProductName() {
    // Product name and device name return the same constant.
    return DEVICE_NAME;
  }

  @Override
  public String getSerialNumber() {
    // Both serial number getters return an empty string.
    return "";
  }

  @Override
  public String getSerialNumber2() {
    return "";
  }
}

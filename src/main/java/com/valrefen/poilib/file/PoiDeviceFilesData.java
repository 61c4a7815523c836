/*
 * Holds the outcome of a device file listing: the list of PoiDeviceFile entries and an optional
 * DeviceConfiguration.
 */
package com.valrefen.poilib.file;

import com.valrefen.poilib.DeviceConfiguration;

import java.util.List;

public final class PoiDeviceFilesData {

  private final DeviceConfiguration deviceConfiguration;
  private final List<PoiDeviceFile> files;

  public PoiDeviceFilesData(List<PoiDeviceFile> files) {
    // The one-argument form leaves the configuration null, so getDeviceConfiguration callers must
    // handle null.
    this(null, files);
  }

  public PoiDeviceFilesData(DeviceConfiguration deviceConfiguration, List<PoiDeviceFile> files) {
    this.deviceConfiguration = deviceConfiguration;
    // The list reference is stored as given, so later changes the caller makes to it are visible
    // through getFiles.
    this.files = files;
  }

  public List<PoiDeviceFile> getFiles() {
    return files;
  }

  public DeviceConfiguration getDeviceConfiguration() {
    return deviceConfiguration;
  }
}

/*
 * Abstract description of a POI device: its identifier, library version, device files and details,
 * with a JSON rendering that subclasses supply.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.file.PoiDeviceFile;

import java.util.List;

public abstract class DeviceConfiguration
{
    public static final String MANIFEST_JSON_NAME = "manifest.json";

    public abstract String poiDeviceIdentifier();
    public abstract String libraryVersion();
    public abstract List<PoiDeviceFile> files();
    public abstract DeviceDetail deviceDetails();

    public abstract String toJson();
}

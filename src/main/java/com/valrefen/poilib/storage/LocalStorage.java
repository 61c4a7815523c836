package com.valrefen.poilib.storage;

import java.io.IOException;
import java.util.Map;

/**
 * Per the contract, the getters return an empty map, not null, when nothing has been saved for a
 * lane.
 */
public interface LocalStorage {
  /**
   * Returns all configuration settings saved for the specified laneId.
   *
   * @param laneId The laneId to retrieve all config settings for.
   * @return All config settings for the specified lane, or an empty Map, if none have been saved.
   */
  Map<String, String> getAllDeviceConfigSettings(String laneId) throws IOException;

  /**
   * Returns config settings for the given config keys saved for the specified laneId.
   *
   * @param laneId The laneId to use to retrieve requested config values.
   * @param configKeys The config keys to retrieve values.
   * @return Config settings for the specified keys, or an empty Map, if none have been saved.
   */
  Map<String, String> getDeviceConfigSettings(String laneId, String[] configKeys)
      throws IOException;

  /**
   * Stores the specified config settings for the specified laneId.
   *
   * @param laneId The laneId to associate config values with.
   * @param config Map of values (may be multiple values) to be stored for the specified laneId. Key
   *        represents the config item, and value is the value of that config item.
   */
  void storeDeviceConfigSettings(String laneId, Map<String, String> config) throws IOException;
}

package com.valrefen.poilib.storage;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows PoiLib users to persist poilib-specific data in a storage implementation.
 *
 */
public final class LocalStorageHelper {

  /**
   * The logger used by PoiLib helper classes.
   */
  private Logger logger = new LogShim(null);

  /**
   * The storage implementation for helper methods. Specified when this class is instantiated.
   */
  private final LocalStorage storage;

  /**
   * Instantiates a LocalStorageHelper to assist PoiLib users in storage of persisted data.
   *
   * @param storage The storage implementation this class will use. May be null if storage is not
   *                available or allowed.
   */
  public LocalStorageHelper(LocalStorage storage) {
    this.storage = storage;
  }

  /**
   * Allows the storage helper to log without the user passing a logger to each log method.
   *
   * @param logger Logger to set instance to.
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Fetches a config setting for the specified device lane and key.
   *
   * @param config The unique ID of the lane to read the property from.
   * @param key    The key whose value should be retrieved.
   * @return The last known configuration setting for the specified key.
   */
  public String getLaneConfigSetting(String config, String key) {

    // Looks up one key by first fetching a one-key map and then searching it. The result is null
    // if storage is absent, the read fails, or the key is missing.
    return getSingleConfigSetting(key, getLaneConfigSettings(
            config,
            new String[]{key}));
  }

  /**
   * @param laneId     The unique ID for a lane to retrieve configuration values for.
   * @param properties Configuration properties to retrieve values for.
   * @return Map of the stored values for the requested properties, or null if storage is
   *     unavailable or reading fails.
   */
  public Map<String, String> getLaneConfigSettings(String laneId, String[] properties) {
    // A helper built with null storage turns every read into null and every write into a no-op,
    // instead of throwing.
    if (this.storage == null) {
      return null;
    } else {
      try {
        return storage.getDeviceConfigSettings(laneId, properties);
      } catch (final IOException e) {
        // The IOException is logged and swallowed, so callers see it only as a null return.
        logger.w("Error retrieving configuration data: " + Arrays.toString(properties), e);
        return null;
      }
    }
  }

  /**
   * Convenience method to retrieve a single config key/value pair out of a set.
   *
   * @param key    The key to search for.
   * @param config The map containing the key/value pair.
   * @return The found configuration value if present in config, or null if not.
   */
  public String getSingleConfigSetting(String key, Map<String, String> config) {
    if (null != config && config.size() != 0) {
      for (Map.Entry<String, String> item : config.entrySet()) {
        // This calls equals on the map's key and passes the requested key as the argument, so a
        // null key argument matches nothing here.
        if (item.getKey().equals(key)) {
          return item.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Stores the config settings for the specified device.
   *
   * @param laneId The laneId to associate config values with.
   * @param key    The setting key to be saved.
   * @param value  The setting value to be saved.
   */
  public void storeLaneConfigSetting(String laneId, String key, String value) {
    // HashMap allows a null key or value here, but Properties.setProperty in SimpleLocalStorage
    // rejects nulls.
    final Map<String, String> data = new HashMap<>();
    data.put(key, value);
    storeLaneConfigSettings(laneId, data);
  }

  /**
   * Stores the config settings for the specified device.
   *
   * @param laneId  The laneId to associate config values with.
   * @param configs Map of values (may be multiple values) to be stored for the specified laneId.
   *                Key represents the config item, and value is the value of that config item.
   */
  public void storeLaneConfigSettings(String laneId, Map<String, String> configs) {
    if (this.storage == null) {
      return;
    }

    try {
      storage.storeDeviceConfigSettings(laneId, configs);
    } catch (final Exception e) {
      logger.w("Error persisting configuration data: ", e);
    }
  }

}

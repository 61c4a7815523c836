/*
 * Persists per-lane settings as a java.util.Properties file, one file per lane ID inside a single
 * directory. Each public method resolves the lane's file, creating it empty if absent, loads it
 * into a map, then either filters it or merges new entries and rewrites the whole file. Nothing is
 * cached, so every call rereads the disk.
 */
package com.valrefen.poilib.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of LocalStorage for POILIB to store any data.
 *
 */
public class SimpleLocalStorage implements LocalStorage {

  private static final String FILE_NAME_PREFIX = "AFCC-DEVICE-";
  private static final String PROP_EXTENSION = ".properties";

  private final String filesDir;

  public SimpleLocalStorage(String filesDirectory) {
    this.filesDir = filesDirectory;
  }

  @Override
  public Map<String, String> getAllDeviceConfigSettings(String laneId) throws IOException {
    final File file = getDeviceConfigSettings(laneId);
    return getConfigAsMap(file);
  }

  @Override
  public Map<String, String> getDeviceConfigSettings(String laneId, String[] configKeys)
      throws IOException {
    final File file = getDeviceConfigSettings(laneId);
    final Map<String, String> fileContent = getConfigAsMap(file);
    final Map<String, String> returnedContent = new HashMap<String, String>();
    // Keys asked for but not stored are simply absent: file {a=1, b=2} with keys [b, c] gives
    // {b=2}.
    for (final Map.Entry<String, String> entry : fileContent.entrySet()) {
      for (final String key : configKeys) {
        if (entry.getKey().equals(key)) {
          returnedContent.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return returnedContent;
  }

  @Override
  public void storeDeviceConfigSettings(String laneId, Map<String, String> config)
      throws IOException {
    final File file = getDeviceConfigSettings(laneId);
    final Map<String, String> fileContent = getConfigAsMap(file);

    final Properties writeProperties = new Properties();

    // Existing entries go in first so incoming ones override them: file {rrno=1} plus {rrno=2,
    // keyidx=3} is written as {rrno=2, keyidx=3}.
    for (final Map.Entry<String, String> entry : fileContent.entrySet()) {
      writeProperties.setProperty(entry.getKey(), entry.getValue());
    }

    for (final Map.Entry<String, String> entry : config.entrySet()) {
      // Properties rejects null keys or values with NullPointerException, before the file is
      // touched.
      writeProperties.setProperty(entry.getKey(), entry.getValue());
    }

    try (FileOutputStream out = new FileOutputStream(file)) {
      writeProperties.store(out, null);
    }

  }

  private File getDeviceConfigSettings(String laneId) throws IOException {
    // Lane "7" maps to filesDir/AFCC-DEVICE-7.properties.
    final String fileLocation = this.filesDir + "/" + FILE_NAME_PREFIX + laneId + PROP_EXTENSION;
    final File file = new File(fileLocation);
    // Creating an empty file lets the later FileInputStream open succeed for a new lane, so even
    // reads leave a file behind.
    if (!file.exists()) {
      file.createNewFile();
    }

    return file;
  }

  private Map<String, String> getConfigAsMap(File configFileLocation) throws IOException {
    final Map<String, String> configAsMap = new HashMap<String, String>();
    final Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(configFileLocation)) {
      properties.load(in);
    }
    for (final String key : properties.stringPropertyNames()) {
      // Loaded values are strings; the empty-string branch only covers a null lookup.
      configAsMap.put(key, properties.get(key) != null ? properties.get(key).toString() : "");
    }

    return configAsMap;

  }

}

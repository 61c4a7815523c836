package com.valrefen.poilib.file;

/**
 * Represents a poi device file and includes its filename, hash, and optionally, its contents.
 */
public final class PoiDeviceFile {

  private final String filename;
  private final String hash;
  /**
   * Null when built with the two-argument constructor, for example when the request did not ask
   * for file contents.
   */
  private final byte[] contents;

  public PoiDeviceFile(String filename, String hash) {
    this(filename, hash, null);
  }

  public PoiDeviceFile(String filename, String hash, byte[] contents) {
    this.filename = filename;
    this.hash = hash;
    this.contents = contents;
  }

  public String getFilename() {
    return filename;
  }

  public String getHash() {
    return hash;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are visible to every other
   * holder.
   */
  public byte[] getContents() {
    return contents;
  }
}

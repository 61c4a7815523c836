/*
 * Names the set of files wanted from a device and whether their contents should be included with
 * each entry.
 */
package com.valrefen.poilib.file;

import java.util.Set;

public final class PoiDeviceFilesRequest {

  private final Set<String> files;
  private final boolean includeFileContents;

  public PoiDeviceFilesRequest(Set<String> files) {
    // Defaults to not including file contents.
    this(files, false);
  }

  public PoiDeviceFilesRequest(Set<String> files, boolean includeFileContents) {
    this.files = files;
    this.includeFileContents = includeFileContents;
  }

  public Set<String> getFiles() {
    return files;
  }

  public boolean includeFileContents() {
    return includeFileContents;
  }
}

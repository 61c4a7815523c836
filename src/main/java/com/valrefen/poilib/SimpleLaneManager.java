/*
 * Assigns small integer lane ids to POI devices. A device already attached under the same name
 * gets its existing id back; otherwise it takes the lowest free bit in attachedIds. Removing a
 * lane clears that bit so the id can be reused, and currentLane picks the lane whose driver is
 * read from the inherited attached map.
 */
package com.valrefen.poilib;

import java.util.BitSet;
import java.util.Map;

public final class SimpleLaneManager extends AbstractLaneManager<Integer> {
  public static final int DEFAULT_LANE = 0;
  private final BitSet attachedIds;
  private Integer currentLane;

  public SimpleLaneManager(int maxAttachedDevices) {
    this.attachedIds = new BitSet(maxAttachedDevices);
  }

  @Override
  public Integer determineLaneId(PoiDevice poiDevice) {
    synchronized (lock) {
      Integer possibleAlreadyAttachedLaneId = getIdIfAlreadyAttached(poiDevice);
      if (possibleAlreadyAttachedLaneId == null) {
        // Takes the lowest unused id: with 0 and 2 taken, nextClearBit(0) returns 1, which is then
        // marked as used.
        possibleAlreadyAttachedLaneId = this.attachedIds.nextClearBit(0);
        this.attachedIds.set(possibleAlreadyAttachedLaneId, true);
      }
      return possibleAlreadyAttachedLaneId;
    }
  }

  public Integer getIdIfAlreadyAttached(String deviceName) {
    Integer poiDeviceId = null;
    for (Map.Entry<Integer, PoiDeviceDriver> attachedDevicesEntry : this.attached.entrySet()) {
      // Matches on device name and stops at the first hit; null means no attached driver has that
      // name.
      if (attachedDevicesEntry.getValue().getUnderlyingDevice().getProperties().getName().equals(deviceName)) {
        poiDeviceId = attachedDevicesEntry.getKey();
        break;
      }
    }
    return poiDeviceId;
  }

  @Override
  public void removeLane(Integer integer) {
    super.removeLane(integer);
    this.attachedIds.set(integer, false);
  }

  private Integer getIdIfAlreadyAttached(PoiDevice poiDevice) {
    return this.getIdIfAlreadyAttached(poiDevice.getProperties().getName());
  }

  public PoiDeviceDriver getCurrentDriver() {
    return this.currentLane != null ? this.attached.get(this.currentLane) : null;
  }

  public Integer getCurrentLane() {
    return this.currentLane;
  }

  public void setCurrentLane(Integer currentLane) {
    this.currentLane = currentLane;
  }
}

package com.valrefen.poilib.properties;

/**
 * PoiDevice connection types are enumerated here.
 * 
 * Implementations of PoiDevice should express the way the device in question is connected to the 
 * establishing host.
 **/
public enum PoiDeviceConnectionType {
  /**
   * Each constant names how a device reaches its host. UNKNOWN covers any device whose link cannot
   * be told.
   */
  USB,
  BLUETOOTH,
  IP,
  ALWAYS_CONNECTED,
  AUDIO_JACK,
  UNKNOWN
}

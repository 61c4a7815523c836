/*
 * DISPLAY event that carries either a debug log string or a typed payload; each constructor sets
 * the value it does not take to an empty debug log or to null data.
 */
package com.valrefen.poilib.flow;

public final class DisplayPoiEvent<T> extends PoiEvent {

  private final String debugLog;
  private final T data;

  /**
   * With no argument, the debug log is empty and the data is null.
   */
  public DisplayPoiEvent() {
    super(PoiEventType.DISPLAY);
    this.debugLog = "";
    this.data = null;
  }

  public DisplayPoiEvent(String debugLog) {
    super(PoiEventType.DISPLAY);
    this.debugLog = debugLog;
    this.data = null;
  }

  public DisplayPoiEvent(T data) {
    super(PoiEventType.DISPLAY);
    this.debugLog = "";
    this.data = data;
  }

  public String getDebugLog() {
    return debugLog;
  }

  public T getData() {
    return data;
  }
}

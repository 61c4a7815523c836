/*
 * Event of type AUTHORIZE that carries the PaymentData for the authorization step; the data is
 * stored as given and may be null.
 */
package com.valrefen.poilib.flow;

import com.valrefen.poilib.PaymentData;

public class AuthRequestEvent extends PoiEvent {
  private final PaymentData data;

  public AuthRequestEvent(PaymentData data) {
    super(PoiEventType.AUTHORIZE);

    this.data = data;
  }

  public PaymentData getData() {
    return this.data;
  }
}

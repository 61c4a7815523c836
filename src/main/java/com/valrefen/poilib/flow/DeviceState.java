package com.valrefen.poilib.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;

/**
 * A state run by a DeviceStateMachine. A state handles device and POS messages and may set the
 * next state, an event to be sent by the machine, and messages to be passed to the next state.
 *
 * @param <TDeviceMessage> - The device messages specific for a device with the associated driver.
 */
public abstract class DeviceState<TDeviceMessage> {
  /**
   * Non-null means a transition is pending; the machine moves to this state after the current
   * message has been handled.
   */
  private DeviceState<TDeviceMessage> nextState = null;
  private TDeviceMessage deviceMessage;
  private PosRequestMessage posRequestMessage = null;
  private boolean addPosRequestMessageFirst;
  private PoiEvent event = null;

  protected DeviceState() {
  }

  /**
   * Reading the event clears it, so each event is sent at most once.
   */
  protected final PoiEvent getEvent() {
    PoiEvent e = this.event;
    this.event = null;
    return e;
  }

  protected final void passDeviceMessageToStartOfNextState(TDeviceMessage deviceMessage) {
    this.deviceMessage = deviceMessage;
  }

  /**
   * Also a read that clears the value; the machine places this message at the front of the queue
   * so the next state sees it first.
   */
  final TDeviceMessage getDeviceMessageForNextState() {
    TDeviceMessage message = this.deviceMessage;
    this.deviceMessage = null;
    return message;
  }

  final PosRequestMessage getPosRequestMessageForNextState() {
    PosRequestMessage message = this.posRequestMessage;
    this.posRequestMessage = null;
    return message;
  }

  final boolean requiresTransition() {
    return this.nextState != null;
  }

  final boolean shouldAddMessageFirst() {
    // This flag is not reset when the message is taken, so it stays until the next pass call sets
    // it again.
    return this.addPosRequestMessageFirst;
  }

  final DeviceState<TDeviceMessage> getNextState() {
    return this.nextState;
  }

  /**
   * Clears the pending transition so that requiresTransition() returns false once the machine has
   * switched.
   */
  final DeviceState<TDeviceMessage> popNextState() {
    DeviceState<TDeviceMessage> state = this.nextState;
    this.nextState = null;
    return state;
  }

  protected final void setNextState(DeviceState<TDeviceMessage> nextState) {
    this.nextState = nextState;
  }

  protected final void setEvent(PoiEvent event) {
    this.event = event;
  }

  protected final void passPosRequestMessageToNextState(PosRequestMessage posRequestMessage) {
    // By default the message jumps ahead of the queued messages.
    this.passPosRequestMessageToNextState(posRequestMessage, true);
  }

  protected final void passPosRequestMessageToNextState(PosRequestMessage posRequestMessage, boolean addFirst) {
    this.posRequestMessage = posRequestMessage;
    this.addPosRequestMessageFirst = addFirst;
  }

  // Called when the state becomes active; does nothing by default.
  protected void init() throws PoiLibFailureException { }

  /**
   * The machine switches to this state and runs init() after any error in the loop.
   */
  protected abstract DeviceState<TDeviceMessage> getErrorState();

  protected abstract void handleDeviceMessage(TDeviceMessage message) throws PoiLibFailureException;

  protected abstract void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException;
}

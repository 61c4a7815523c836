/*
 * Runs a loop on the caller's thread that takes POS and device messages from one blocking deque
 * and hands each to the current DeviceState, then sends any event that state set to the channel
 * and performs any transition it requested. Producers on other threads call addPosMessage or
 * addDeviceMessage; run() holds lock until stop() is seen. Exceptions from handling become
 * ErrorPoiEvents on the channel, followed by a switch to the failing state's error state and its
 * init(). A channel-broken failure also marks the device disconnected and notifies the
 * DeviceContext.
 */
package com.valrefen.poilib.flow;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;

/**
 * State machine which runs DeviceStates, processing queued POS and device messages.
 */
public class DeviceStateMachine<TDeviceMessage> {
  private Logger logger = null;

  /**
   * Starts true and is only ever set false, by the first CHANNEL_BROKEN failure; later
   * CHANNEL_BROKEN failures are then dropped.
   */
  private boolean isConnected = true;
  private final DeviceContext deviceContext;
  private final PoiEventListener channel;
  /**
   * Unbounded, so producers never block, and transitions can push follow-up messages to the front.
   */
  private final LinkedBlockingDeque<Message> messages;
  private final Object lock;

  private DeviceState<TDeviceMessage> state;
  /**
   * volatile so a stop() from another thread is seen by the loop without taking lock.
   */
  private volatile boolean isRunning;

  private enum MessageType {
    POS,
    DEVICE,
    /**
     * Queued by the machine itself for a POS message a state passed to its successor; dispatched
     * to handlePosMessage like POS.
     */
    INTERNAL_TRANSITION
  }

  private class Message {
    private final Object message;
    private final MessageType type;

    public Message(Object message, MessageType type) {
      this.message = message;
      this.type = type;
    }

    public MessageType getType() {
      return this.type;
    }

    /**
     * Unchecked cast to the type the call site expects; the message's type tag decides which
     * handler, and so which parameter type, receives it.
     */
    public <T> T getValue() {
      return (T) this.message;
    }
  }

  public DeviceStateMachine(DeviceContext deviceContext, PoiEventListener channel) {
    this.deviceContext = deviceContext;
    this.channel = channel;
    this.messages = new LinkedBlockingDeque<Message>();
    this.lock = new Object();
    this.isRunning = false;
  }

  public void addDeviceMessage(TDeviceMessage message) {
    // Appends without taking lock, so producers are not held up while run() holds it.
    messages.add(new Message(message, MessageType.DEVICE));
  }

  public void addPosMessage(PosRequestMessage message) {
    messages.add(new Message(message, MessageType.POS));
  }

  public void setState(DeviceState<TDeviceMessage> state) {
    synchronized (lock) {
      this.state = state;
    }
  }

  public DeviceState<TDeviceMessage> getState() {
    // Reads state without lock and, while a transition is pending, returns the successor rather
    // than the state still active; throws NullPointerException if no state was ever set.
    if (this.state.requiresTransition()) {
      return this.state.getNextState();
    }

    return this.state;
  }

  public void stop() {
    // The loop ends only after its current iteration finishes, which may still be waiting in
    // messages.take() for the next message.
    this.isRunning = false;
  }

  /**
   * Blocks the calling thread until stop() is called; because run() holds lock, setState() from
   * other threads blocks until run() returns.
   */
  public void run() {
    synchronized (lock) {
      this.isRunning = true;

      while (this.isRunning) {
        try {
          runMessageLoop();
        } catch (PoiLibFailureException ex) {
          handlePoiLibFailureException(ex);
        } catch (InterruptedException ex) {
          // An interrupt, including one raised while take() is waiting, is reported as a
          // USER_CANCELLED error.
          this.channel.onEvent(
              new ErrorPoiEvent(
                "UserCancel",
                ErrorCodes.USER_CANCELLED,
                ex,
                deviceContext.requiresHostReversal(),
                deviceContext.getInteracData()
              )
          );

          // The error state comes from the state that failed, so each state decides where its
          // errors lead.
          this.state = this.state.getErrorState();
          runStateInit();
        } catch (TimeoutException ex) {
          this.channel.onEvent(
              new ErrorPoiEvent(
                "Timeout",
                ErrorCodes.OPERATION_TIMEOUT,
                ex,
                deviceContext.requiresHostReversal(),
                deviceContext.getInteracData()
              )
          );

          this.state = this.state.getErrorState();
          runStateInit();
        } catch (Exception ex) {
          // Covers every other exception, including one thrown by a new state's init() during a
          // transition; a null message is replaced with a fixed fallback text.
          String message = ex.getMessage();
          if (message == null) {
            message = "Unknown - No message provided.";
          }

          this.channel.onEvent(
              new ErrorPoiEvent(
                message,
                ErrorCodes.UNKNOWN_ERROR,
                ex,
                deviceContext.requiresHostReversal(),
                deviceContext.getInteracData()
              )
          );

          this.state = this.state.getErrorState();
          runStateInit();
        }
      }
    }
  }

  /*package*/
  void handlePoiLibFailureException(PoiLibFailureException ex) {
    ErrorPoiEvent error = ErrorPoiEvent.fromPoiLibFailure(ex, deviceContext.requiresHostReversal(), deviceContext.getInteracData());

    // Example: a first CHANNEL_BROKEN sends the error and sets isConnected false; a second one
    // then returns here with only a warning, no event and no state change.
    if (!this.isConnected && error.getErrorCode() == ErrorCodes.CHANNEL_BROKEN) {
      if (this.logger != null) {
        this.logger.w("Device disconnect message ignored because device is already disconnected: " + ex.getMessage());
      }

      return;
    } else {
      this.channel.onEvent(error);
    }

    // The error state is entered and initialized before onDeviceRemoved, so the context is
    // notified with the machine already in its error state.
    this.state = this.state.getErrorState();
    runStateInit();

    // Error code 8004 means the device is no longer connected.
    if (error.getErrorCode() == ErrorCodes.CHANNEL_BROKEN) {
      this.isConnected = false;
      this.deviceContext.onDeviceRemoved();
    }
  }

  /**
   * Exceptions from init() here are logged when a logger is set and then discarded, so error
   * handling cannot throw out of run().
   */
  private void runStateInit() {
    try {
      this.state.init();
    } catch (Exception ex) {
      if (this.logger != null) {
        this.logger.e("Error on state init()!", ex);
      }
    }
  }

  protected void runMessageLoop() throws Exception {
    // Blocks until a message arrives; the message is removed before the state check, so with no
    // state attached it is taken off the queue and not handled.
    Message nextMessage = this.messages.take();

    if (this.state == null) {
      throw new PoiLibFailureException("Cannot run since we have no state attached!");
    }

    switch (nextMessage.getType()) {
      case POS:
        this.state.handlePosMessage(nextMessage.getValue());
        break;
      case DEVICE:
        this.state.handleDeviceMessage(nextMessage.getValue());
        break;
      case INTERNAL_TRANSITION:
        this.state.handlePosMessage(nextMessage.getValue());
        break;
    }

    // getEvent clears the stored event, so each event is sent once, and it is sent before any
    // transition.
    PoiEvent event = this.state.getEvent();

    if (event != null) {
      this.channel.onEvent(event);
    }

    if (this.state.requiresTransition()) {
      PosRequestMessage nextPos = this.state.getPosRequestMessageForNextState();
      TDeviceMessage nextDevice = this.state.getDeviceMessageForNextState();

      // Worked order: queue [A]; a POS message P passed with addFirst true gives [P, A]; a device
      // message D then goes in front, giving [D, P, A], so the device message reaches the new
      // state first.
      if (nextPos != null) {
        if (this.state.shouldAddMessageFirst()) {
          this.messages.addFirst(new Message(nextPos, MessageType.INTERNAL_TRANSITION));
        } else {
          // With addFirst false the passed message waits behind every message already queued.
          this.messages.add(new Message(nextPos, MessageType.INTERNAL_TRANSITION));
        }
      }

      if (nextDevice != null) {
        this.messages.addFirst(new Message(nextDevice, MessageType.DEVICE));
      }

      // popNextState also clears the old state's pointer, so the old state no longer reports a
      // pending transition.
      this.state = this.state.popNextState();
      // Unlike runStateInit, an exception from this init() propagates to run(), which reports it
      // and moves to the new state's error state.
      this.state.init();
    }
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }
}

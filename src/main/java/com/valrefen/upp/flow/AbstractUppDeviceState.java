/*
 * Base for UPP device states: it holds the shared UppContext, handles POS cancel and
 * device-removed requests, and turns any other POS request into an informational event instead of
 * a failure. Subclasses must supply device-message handling and call up here for POS types they do
 * not handle themselves. The validation helpers check an incoming device message against an
 * expected id, and optionally exact bytes, and throw PoiLibFailureException with a readable
 * description on mismatch.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;

abstract class AbstractUppDeviceState extends DeviceState<UppMessage> {

  final UppContext context;

  AbstractUppDeviceState(UppContext context) {
    this.context = context;
  }

  @Override
  protected DeviceState<UppMessage> getErrorState() {
    // Recovery builds a fresh OnlineDeviceState from the same context, so transaction flags held
    // in the context carry over.
    return new OnlineDeviceState(context);
  }

  @Override
  protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
    // Only CANCEL and DEVICE_REMOVED change the flow here; every other type only raises an
    // informational event and leaves the state unchanged.
    switch (posMessage.getType()) {
      case CANCEL:
        handleCancelEvent();
        break;
      case DEVICE_REMOVED:
        handleDeviceRemovedEvent();
        break;
      default:
        handleUnknownMessageEvent(posMessage);
        break;
    }
  }

  /**
   * Handles when a message is not supported at this point in the flow, but doesn't necessarily mean we want to cancel the
   * transaction.
   */
  void handleUnknownMessageEvent(PosRequestMessage posMessage) {
    // The event names both the request type and the concrete state class, so logs show where in
    // the flow the request arrived.
    setEvent(new InformationalPoiEvent("Currently unable to handle message: " + posMessage.getType()
        .name() + ". State: " + getClass().getCanonicalName()));
  }

  private void handleCancelEvent() throws PoiLibFailureException {
    // Once the host auth request has gone out, the cancel is dropped: no soft reset is sent and
    // the state does not change.
    if (context.hasInitiatedHostAuth()) {
      //We already sent an auth request to the host. Ignore this cancel event
      setEvent(new InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"));
      return;
    }

    //Send cancel back to reader
    sendCancelMessage();

    setEvent(new ErrorPoiEvent("Cancelled by POS", ErrorCodes.ABORTED));

    // The cancelled prompt is drawn only when no card is inserted; with a card inserted, true is
    // passed on to OnlineDeviceState instead.
    if (!context.isCardInserted()) {
      //Give non-RBA devices a moment before resetting the UI
      if (!context.isRbaDevice()) {
        // Non-RBA devices get a 250 delay after the soft reset before the prompt is written.
        context.addDelay(250);
      }

      //Reset UI
      context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
    }

    setNextState(new OnlineDeviceState(context, context.isCardInserted()));
  }


  void sendCancelMessage() throws PoiLibFailureException {
    //Send cancel back to reader
    context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
  }

  void handleDeviceRemovedEvent() throws PoiLibFailureException {
    if (!context.hasInitiatedHostAuth()) {
      // Before host auth, removal fails the flow with CHANNEL_BROKEN; afterwards it only records
      // the disconnection, so the host response can still be processed.
      throw new PoiLibFailureException("Device was removed!", ErrorCodes.CHANNEL_BROKEN);
    } else {
      //Device has been removed. Wait to close lane until we get host response.
      context.setHasReceivedDisconnectionEvent();
      context.getLogger()
          .w("Device was removed during authorization! Must wait until host response is received before closing lane.");
    }
  }

  void validateMessageHeader(UppMessage deviceMessage, UppMessageId expectedMessageId) throws PoiLibFailureException {
    if (!deviceMessage.getId()
        .equals(expectedMessageId)) {
      // Only the id is compared here; the message data is not checked.
      throw new PoiLibFailureException(generateErrorMessage(deviceMessage, expectedMessageId));
    }
  }

  void validateMessage(UppMessage deviceMessage, UppMessageId expectedMessageId, byte[] expectedMessageBytes) throws PoiLibFailureException {
    //Make sure arguments are valid
    if (deviceMessage == null || expectedMessageId == null || expectedMessageBytes == null) {
      // Null arguments are treated as a coding error (IllegalArgumentException), distinct from a
      // device mismatch (PoiLibFailureException).
      throw new IllegalArgumentException("Arguments cannot be null!");
    }

    if (!deviceMessage.getId()
        .equals(expectedMessageId)) {
      throw new PoiLibFailureException(generateErrorMessage(deviceMessage, expectedMessageId, expectedMessageBytes));
    }

    // The data must equal the expected bytes exactly; a wrong id and wrong content both produce
    // the same detailed message.
    if (!deviceMessage.getData()
        .equalsBytes(expectedMessageBytes)) {
      throw new PoiLibFailureException(generateErrorMessage(deviceMessage, expectedMessageId, expectedMessageBytes));
    }
  }

  private String generateErrorMessage(UppMessage deviceMessage, UppMessageId expectedMessageId) {
    return String.format("Expected message id: %s. Actual id: %s.", expectedMessageId.name(),
                         deviceMessage.getId()
                             .name());
  }

  private String generateErrorMessage(UppMessage deviceMessage, UppMessageId expectedMessageId, byte[] expectedMessageBytes) {
    StringBuilder exceptionMessage = new StringBuilder();
    exceptionMessage.append("Got unexpected message!");
    exceptionMessage.append(String.format("Received message id: %s. Message bytes: ",
                                          deviceMessage.getId()
                                              .name()));
    byte[] receivedBytes = deviceMessage.getData()
        .toArray();
    // Received and expected bytes are both written in the same format, so the two can be compared
    // side by side.
    UppMessageDebugLogger.formatInnerMessage(exceptionMessage, receivedBytes, 0, receivedBytes.length);

    exceptionMessage.append(String.format("Expected message id: %s. Message bytes: ", expectedMessageId.name()));
    UppMessageDebugLogger.formatInnerMessage(exceptionMessage, expectedMessageBytes, 0, expectedMessageBytes.length);

    return exceptionMessage.toString();
  }

  @Override
  protected abstract void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException;
}

package com.valrefen.upp.flow;

import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.InputConfigId;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.forms.FormsRequestHelper;

/** The UPP device state to use when the device is online and healthy. */
public class OnlineDeviceState extends AbstractUppDeviceState {
  /**
   * Guards init so the reset, the idle screen and the lane-opened callback happen only once per
   * instance, however often init is called.
   */
  private boolean alreadyInitialized = false;

  private final boolean showAdOnInit;
  private final boolean sendLaneOpenMessageOnInit;

  /**
   * Only INACTIVE accepts new POS requests; each WAITING_ or WAIT_ value is cleared back to
   * INACTIVE by the matching device reply.
   */
  Status status;

  private PosRequestMessage paymentMessage;

  /**
   * Counts consecutive form display failures; compared against MAX_FORM_FAILURES with ==, so it
   * must be reset once it reaches the limit.
   */
  int formFailCount = 0;
  /**
   * Set when an RBA device reports a cancel-key form exit; the next LINE_ITEM request then treats
   * the display as needing a fresh start, and the flag is cleared.
   */
  private boolean rbaLineItemCancelBug;
  public static final int MAX_FORM_FAILURES = 3;

  /**
   * Creates an {@link OnlineDeviceState}
   *
   * @param context    The {@link UppContext}, can't be null
   * @param showAdOnInit  If the ad page should be shown during initialization
   */
  OnlineDeviceState(UppContext context, boolean showAdOnInit, boolean sendLaneOpenMessageOnInit) {
    super(context);
    this.showAdOnInit = showAdOnInit;
    this.sendLaneOpenMessageOnInit = sendLaneOpenMessageOnInit;

    status = Status.INACTIVE;
  }

  OnlineDeviceState(UppContext context) {
    this(context, true);
  }

  OnlineDeviceState(UppContext context, boolean showAdOnInit) {
    this(context, showAdOnInit, false);
  }

  @Override
  protected void init() throws PoiLibFailureException {
    // Make sure we only initialize once
    if (alreadyInitialized) {
      return;
    }

    // Clears leftover transaction data before any screen is shown, so the idle screen never
    // reflects a previous transaction.
    context.resetTransactionData();

    if (showAdOnInit) {
      try {
        // A failure to show the idle screen is only logged, so init still completes and
        // alreadyInitialized is set.
        showNextScreen();
      } catch (PoiLibFailureException e) {
        context.getLogger().w("Failed to display Acme logo!");
      }
    }

    if (sendLaneOpenMessageOnInit) {
      PoiDeviceCallbacks callbacks = context.getDeviceCallbacks();
      if (callbacks != null) {
        callbacks.onLaneOpened(context.getDevice());
      }
    }

    alreadyInitialized = true;
  }

  @Override
  protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
    switch (status) {
      case INACTIVE:
        if (handleInactiveFormEntry(message)) {
          return;
        }

        if (handleInactiveCardStatus(message)) {
          return;
        }

        // OFFLINE replies are expected after showing the offline advertising screen, so they are
        // not reported as ignored requests.
        if (message.getId() != UppMessageId.OFFLINE) {
          setEvent(new InformationalPoiEvent("Device request ignored because no op is running: "
              + status.name()));
        }

        break;
      case WAITING_FOR_DIRECT_MESSAGE:
        // Any device message completes a direct send; its content is not checked against the
        // request.
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DIRECT_MESSAGE,
            message));
        status = Status.INACTIVE;
        return; // it's been completed, so deal with the next message
      case WAITING_FOR_CONFIG_SET:
        // fire an event with the config set response
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType
            .SET_CONFIG_COMPLETE, message));
        status = Status.INACTIVE;
        return; // it's been completed, so deal with the next message
      case WAITING_FOR_LANE_CLOSE:
        // Reset before switching states so this instance is left consistent if it is reused.
        status = Status.INACTIVE;

        // It doesn't matter too much about the response content, just that what we got a response
        // and then move into the offline state.
        setNextState(new OfflineDeviceState(context));
        PoiDeviceCallbacks callbacks = context.getDeviceCallbacks();
        if (callbacks != null) {
          callbacks.onLaneClosed(context.getDevice());
        }

        return;
      case WAIT_FOR_PREPAYMENT_CONFIG:
        // Any other message while waiting for the menu config write falls through and is only
        // logged.
        if (message.getId().equals(UppMessageId.CONFIG_WRITE)) {
          goToPaymentStart();
          return;
        }
        break;
      case WAIT_FOR_OFFLINE:
          // Set after the form failure limit was reached; once the device confirms offline, the
          // idle screen is tried again.
          if (message.getId() == UppMessageId.OFFLINE) {
              status = Status.INACTIVE;
              showNextScreen();
              return;
          }
        break;
    }

    // if we get to this point, it means we didn't have a specific response for the device message
    // and it's very likely we made a device request that didn't get cleared out properly.
    context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s",
        status.name(), message.getId().name()));
  }

  @Override
  protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
    // Requests arriving mid-operation are not queued; they are dropped with an informational
    // event.
    if (status == Status.INACTIVE) {
      switch (message.getType()) {
        case CARD_READ:
          setNextState(new CardReadState(context));
          passPosRequestMessageToNextState(message);
          context.startHeartbeatTimer();
          break;
        case CONFIG:
          setConfig((ConfigWriteRequest) message.getData());
          break;
        case READ_CONFIG:
          setNextState(new ConfigReadState(context, true));
          passPosRequestMessageToNextState(message);
          break;
        case DEVICE_FILES_INFO:
          setNextState(new GetFileContentsState(context, true));
          passPosRequestMessageToNextState(message);
          break;
        case REBOOT:
          // Only IP connections start the heartbeat before the reboot, so the lost link is
          // noticed.
          if (context.getDevice().getProperties().getConnectionType() == PoiDeviceConnectionType.IP) {
            context.startHeartbeatTimer();
          }
          rebootDevice();
          break;
        case SEND_MESSAGE:
          sendDirectMessage((UppMessage) message.getData());
          break;
        case FILE_WRITE:
          setNextState(new FileWriteState(context, true));
          passPosRequestMessageToNextState(message);
          context.startHeartbeatTimer(true);
          break;
        case CLOSE_LANE:
          closeLane();
          break;
        case OPEN_LANE:
          // Lane is already open, so we don't need to do anything here
          context.getLogger().i("Ignoring LANE_OPEN message since lane is already open!");
          break;
        case POLL_DEVICE:
          // A lightweight way to ask the device if it is alive.
          if (context.pollDevice()) {
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE,
                "Device is available"));
          } else {
            setEvent(new ErrorPoiEvent("Device is unavailable", 3120));
          }
          break;
        case PAYMENT:
          handlePaymentRequest(message);
          break;
        case SHOW_DISPLAY:
        case SIG_CAP:
          setNextState(new DisplayFormState(context));
          passPosRequestMessageToNextState(message);
          break;
        case PROMPT_TIP:
          setNextState(new TipPromptState(context));
          passPosRequestMessageToNextState(message);
          context.startHeartbeatTimer();
          break;
        case LINE_ITEM:
          // Passes true when no line item display is active, or when the RBA cancel flag is set.
          setNextState(new LineDisplayState(context, this,
              !context.getLineItemHelper().isActive() || rbaLineItemCancelBug));
          passPosRequestMessageToNextState(message);
          rbaLineItemCancelBug = false;
          break;
        case LINE_ITEM_UPDATED:
          break;
        case CANCEL:
          // CANCEL is forwarded only when a line item display is active; otherwise it is silently
          // ignored here.
          if (context.getLineItemHelper().isActive()) {
            super.handlePosMessage(message);
          }
          break;
        default:
          super.handlePosMessage(message);
          break;
      }
    } else {
      setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: "
          + status.name()));
    }
  }

  private void handlePaymentRequest(PosRequestMessage message)
      throws PoiLibFailureException {
      context.startHeartbeatTimer();
      // Kept so goToPaymentStart can forward it after the asynchronous config write is confirmed.
      paymentMessage = message;

      if (context.isShowManualEntry() || context.isManualEntryDisabled()) {
          // No need to change the menu options
          goToPaymentStart();
      } else {
          // Change the menu options so only the credit card reader option appears
          ConfigElementRequest elementRequest =
                  new ConfigElementRequest(KnownConfigId.DISPLAY_ENTER_CARD, "0");

          // The reply to this write arrives in handleDeviceMessage under
          // WAIT_FOR_PREPAYMENT_CONFIG, which then calls goToPaymentStart.
          context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(elementRequest));
          status = Status.WAIT_FOR_PREPAYMENT_CONFIG;
      }
  }

  private void goToPaymentStart() {
      // Reset first so a return to this state does not block POS requests.
      status = Status.INACTIVE;
      setNextState(new PaymentStartState(context));
      passPosRequestMessageToNextState(paymentMessage);
  }

  /**
   * Send a message directly to the device. The response will be the event set.
   *
   * @param message  The message to send to the device
   * @throws PoiLibFailureException If a problem writing the message to the device
   */
  private void sendDirectMessage(UppMessage message)
      throws PoiLibFailureException {
    context.writeMessage(message);

    status = Status.WAITING_FOR_DIRECT_MESSAGE;
  }

  /**
   * Write to the config using the raw, string config ID passed in and the value.
   *
   * @param setConfigMessage  The message for setting the config
   * @throws PoiLibFailureException  If a problem writing the config item to the device
   */
  private void setConfig(ConfigWriteRequest setConfigMessage)
      throws PoiLibFailureException {
    // The raw key string is mapped via InputConfigId; the value is sent unchanged.
    ConfigId configId = InputConfigId.get(setConfigMessage.getKey());
    ConfigElementRequest elementRequest = new ConfigElementRequest(configId,
        setConfigMessage.getInputValue());
    context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(elementRequest));

    status = Status.WAITING_FOR_CONFIG_SET;
  }

  /**
   * Closes the device's "lane" by sending the offline message.
   */
  private void closeLane() throws PoiLibFailureException {
    context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
    status = Status.WAITING_FOR_LANE_CLOSE;
  }

  /**
     *
     * Shows either the ad (or the offline screen if offline advertising is enabled) or the
     * line item display if line items are supported and the line item display is active.
     *
     * @throws PoiLibFailureException If a problem writing to the device
     */
  private void showNextScreen() throws PoiLibFailureException {
    // An active line item display takes precedence over the ad or offline screen; otherwise the
    // line item device data is reset.
    if (context.supportsLineItems()) {
      if (context.getLineItemHelper().isActive()) {
        // Go to the line item display form
        context.updateProgress(PoiDeviceProgressMessage.POS_DISPLAY);
        context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
        return;
      }
      context.resetSupportsLineItemsDeviceData();
    }
    context.updateProgress(PoiDeviceProgressMessage.IDLE);
    if (context.isOfflineAdvertisingEnabled()) {
      context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
    } else {
      context.writeMessage(FormsRequestHelper.createEntryRequest("AD1.K3Z"));
    }
  }

  /**
   * Reboots the device. For IP or Bluetooth devices a heartbeat message is sent afterwards.
   *
   * @throws com.valrefen.poilib.PoiLibFailureException If a problem writing to the device
   */
  private void rebootDevice() throws PoiLibFailureException {
    context.writeMessage(new UppMessage(UppMessageId.REBOOT,
        UppMessageConstants.EMPTY_PAYLOAD));

    // Send a message to verify the connection is up after rebooting
    if (context.isIpOrBluetoothDevice()) {
      context.writeMessage(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD);
    }
  }

  private boolean handleInactiveFormEntry(UppMessage message) throws PoiLibFailureException {
    if (message.getId().equals(UppMessageId.FORM_ENTRY)) {
      switch (message.getFirstByte()) {
        case 0x30:
          // A form exit whose second data byte is 0x1B is consumed here without redrawing the
          // screen.
          if (message.getData().get(1) == 0x1B) {
            if(context.isRbaDevice()){
            rbaLineItemCancelBug = true;
            }
            return true;
          }
          break;
        case 0x39:
        case 0x38:
          // After MAX_FORM_FAILURES redraws (3), stops retrying: soft-resets, goes offline and
          // waits for the OFFLINE reply instead.
          if(formFailCount == MAX_FORM_FAILURES){
              context.getLogger().e("Error trying to display form, sending offline message.");
              status = Status.WAIT_FOR_OFFLINE;
              context.writeMessage(UppMessageId.SOFT_RESET,
                      UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD);
              context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
              formFailCount=0;
          }else{
            // Redraws before incrementing, so exactly MAX_FORM_FAILURES redraws happen before the
            // offline fallback.
            showNextScreen();
            formFailCount++;
          }
          return true;
        case 0x56:
            context.getLogger().i("Received a video/animation complete message.");
            return true;
      }
    }
      return false;
  }

  private boolean handleInactiveCardStatus(UppMessage message) throws PoiLibFailureException {
    if (message.getId().equals(UppMessageId.CARD_STATUS)) {
      CardStatusResponse cardStatusResponse = new CardStatusResponse(message);
      // Only removal returns to the idle screen; other card statuses fall through to the ignored
      // message path.
      if (cardStatusResponse.getStatus().equals(CardStatusResponse.CardStatus.REMOVED)) {
        showNextScreen();
        return true;
      }
    }

    return false;
  }

  enum Status {
    INACTIVE,
    WAITING_FOR_DIRECT_MESSAGE,
    WAITING_FOR_CONFIG_SET,
    WAITING_FOR_LANE_CLOSE,
    WAIT_FOR_PREPAYMENT_CONFIG,
      WAIT_FOR_OFFLINE,
  }
}

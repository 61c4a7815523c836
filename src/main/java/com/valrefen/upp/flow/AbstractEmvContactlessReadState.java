package com.valrefen.upp.flow;

import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.DeviceBehavior;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.FormFactorCapabilities;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.chip.ChipTagDebugger;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.chip.FormFactorHelper;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.upp.UppBugChecker;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.card.UppRawCardData;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.vas.VasDataHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

abstract class AbstractEmvContactlessReadState extends AbstractKeyExchangeState {

  protected enum Status {
    INACTIVE,                                                     //No transaction started
    WAITING_FOR_READ,                                               //Listen for the card read (EmvMessage or Track2)
    WAITING_FOR_POS_CONTINUATION,                                   //Listen for the POS to continue processing this payment
    WAITING_FOR_DCC_RATES_RESPONSE,                                 //Waiting for DCC rates prompt response from host
    WAITING_FOR_AUTH_RESPONSE,                                      //Waiting to get the auth request from the reader
    WAITING_FOR_CHIP_FINAL_RESPONSE,                                //Waiting for final chip response
    WAITING_FOR_STATUS_MESSAGE,                                     //Waiting for the next status message
    WAITING_FOR_RESUME,                                             //Waiting for resume message
    WAITING_FOR_RESUME_REVERT_TO_CONTACT,                           //Waiting for resume message AND to revert to contact chip
    WAITING_FOR_STATUS,                                             //Waiting for status
    WAITING_FOR_SAVE_STATE_RESPONSE,                                //Waiting for saved state response from device
    WAITING_FOR_RESTORE_STATE_RESPONSE,                             //Waiting for restored state response from device
    WAITING_FOR_INSERT_ERROR_PROMPT,                                //Insert card prompt sent. Wait for refreshed screen
    WAITING_FOR_VAS_DATA,                                           //Waiting for Value Added Services Data
    WAITING_FOR_VAS_DISABLE
  }

  //For logging
  private static final int[] DO_NOT_LOG_TAGS = KnownTagIds.getDoNotLogTags();

  private final boolean isRawCardRead;
  final boolean checkForVas;

  ChipTagHolder tagHolder = new ChipTagHolder(UppChipTags.getInternalOnlyTags());
  UppCardData cardData;
  PaymentOptions opts;
  BigDecimal paymentAmount;
  private PosRequestMessage paymentRequest;

  Status status = Status.INACTIVE;
  DccSelectionData dccSelectionData;

  AbstractEmvContactlessReadState(UppContext context, boolean isRawCardRead, boolean checkForVas) {
    super(context);
    this.isRawCardRead = isRawCardRead;
    this.checkForVas = checkForVas;
  }

  abstract void handleAuthorization(PosRequestMessage posMessage) throws PoiLibFailureException;

  @Override protected void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException {
    switch (deviceMessage.getId()) {
      case EMV_MESSAGE:
        handleEmvDeviceMessage(deviceMessage.getData());
        return;
      case SAVE_RESTORE_STATE:
        // The save reply moves on to restore; the restore reply is accepted with no further
        // action.
        if (status == Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
          handleSaveState();
          return;
        } else if (status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE) {
          //Do nothing for now
          //TODO: Need some sort of check here, make sure correct message received
          return;
        }
        break;
      case FORM_ENTRY:
        // A form entry whose first byte is '0' and second byte is 27 is treated as a user cancel,
        // but only before host auth starts; after that it falls through to the status checks.
        if (!context.hasInitiatedHostAuth()
            && deviceMessage.getFirstByte() == '0'
            && deviceMessage.getData()
            .get(1) == 27) {
          handleUserCancel();
          return;
        }

        if (status == Status.WAITING_FOR_INSERT_ERROR_PROMPT) {
          handleInsertRequired();
          return;
        }
      // FORM_ENTRY falls through to VAS when neither branch above returns, so the status checks
      // below also run for form entry messages.
      case VAS:
        if (status == Status.WAITING_FOR_VAS_DISABLE) {
          vasDisabled();
          return;
        } else if (status == Status.WAITING_FOR_VAS_DATA) {
          context.getLogger().i("Vas Data Received");
          // Reads VAS merchants from the stored payment request, so this relies on
          // handlePaymentMessage having run first; with no stored request this throws.
          PaymentOptions data = (PaymentOptions) paymentRequest.getData();
          List<VasData> vasData = VasDataHelper.parseVasData(
              context,
              data.getCardReadOptions().getVasMerchants(),
              deviceMessage.getData(),
              context.getLogger()
          );
          // The VAS result is attached to card data from the earlier read, so cardData must
          // already be set when WAITING_FOR_VAS_DATA is reached.
          cardData.setRawCardData(new UppRawCardData(vasData));
          sendPaymentStartEvent();
          return;
        }
    }
    // Every message that no branch consumes ends here; it is only logged, so an out-of-order
    // device reply is dropped and the state is left unchanged.
    context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(),
                                        deviceMessage.getId().name()));
  }

  abstract void vasDisabled() throws PoiLibFailureException;

  protected void disableVas() throws PoiLibFailureException {
    // Status is set before the request is written so that the VAS reply, whenever it arrives, is
    // routed to vasDisabled.
    status = Status.WAITING_FOR_VAS_DISABLE;
    VasDataHelper.disableVas(context);
  }

  @Override protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
    switch (posMessage.getType()) {
      case PAYMENT:
        handlePaymentMessage(posMessage);
        return;
      case CONTINUE_PAYMENT:
        handleContinuePaymentMessage(posMessage);
        return;
      case AUTHORIZATION:
        handleAuthorization(posMessage);
        return;
      case LINE_ITEM:
        // The line display state is given this state and the pending message, so it can hand
        // control back once the line item is shown.
        setNextState(new LineDisplayState(context, this, !context.getLineItemHelper().isActive()));
        passPosRequestMessageToNextState(posMessage);
        return;
      case LINE_ITEM_UPDATED:
        //TODO: What to do here?
        return;
    }

    super.handlePosMessage(posMessage);
  }

  /**
   * For user cancel events not initiated by the POS (we will inform the POS of the cancel event via a response status code,
   * not an error event).
   */
  private void handleUserCancel() throws PoiLibFailureException {
    //Send cancel back to reader
    sendCancelMessage();

    //Show cancel prompt
    context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));

    status = Status.INACTIVE;

    // 3133 reports a cancel made on the device, as opposed to 3137 for a cancel from the POS.
    setEvent(new ErrorPoiEvent("UserCancel", 3133, null));
    setNextState(new OnlineDeviceState(context, false));
  }

  abstract void handleEmvDeviceMessage(ImmutableByteBuffer contents) throws PoiLibFailureException;

  /**
   * Removing the contactless reader and clearing host auth and the host response makes the
   * restarted payment behave as a fresh one that cannot tap again.
   */
  private void handleInsertRequired() {
    //Set card device type that is not allowed
    context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
    context.setHasInitiatedHostAuth(false);
    context.setHostResponseData(null);

    //Go back to payment start state - will acquire new card reader
    resetToPaymentStartState();
  }

  private void resetToPaymentStartState() {
    status = Status.INACTIVE;
    setNextState(new PaymentStartState(context));
    // Replays the original payment request so the new start state begins the same payment; this
    // needs a stored request.
    passPosRequestMessageToNextState(paymentRequest);
  }

  private void handlePaymentMessage(PosRequestMessage posMessage) {
    // A second payment request while one is in progress is reported as informational and leaves
    // the current state alone.
    if (status != Status.INACTIVE) {
      //TODO: Handle errors better
      context.getLogger().d("Got payment request when we shouldn't have!");
      handleUnknownMessageEvent(posMessage);
    } else {
      //Store options
      paymentRequest = posMessage;
      opts = (PaymentOptions) posMessage.getData();

      status = Status.WAITING_FOR_READ;
    }
  }

  private void handleContinuePaymentMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
    //See if we were given adjusted payment data
    ModifiedPaymentData modifiedData = (ModifiedPaymentData) posMessage.getData();
    if (modifiedData != null) {
      // FORCE_POS_TO_CONTINUE only re-arms the wait for the real continue message; it does not
      // take the wait away from a pending save state reply.
      if (modifiedData.getDeviceBehavior() == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
        //Force POS to continue. For now, we just want to ignore this
        if (status != Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
          //Got message, now wait for actual continue payment
          status = Status.WAITING_FOR_POS_CONTINUATION;
        }
        return;
      }

      paymentAmount = modifiedData.getAmount();

      // A smaller amount is still used; it is only logged as a warning.
      if (paymentAmount.compareTo(opts.getTotalAmount()) < 0) {
        context.getLogger().w("Modified payment amount is less than original!");
      }
    } else {
      //No new data was provided. Reset the payment amount to the original value
      paymentAmount = opts.getTotalAmount();
    }

    handleContinuePayment();
  }

  abstract void handleContinuePayment() throws PoiLibFailureException;

  private void showIntermediateScreen() throws PoiLibFailureException {
    if (context.isLineItemTransaction()) {
      // Line item transactions either save device state first, and handleSaveState later shows the
      // line display, or show the line display right away.
      if (SaveRestoreHelper.requiresSaveRestoreState(context, this)) {
        status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
        SaveRestoreHelper.sendSaveState(context);
      } else {
        context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
      }
    } else if (this instanceof PreTapEmvContactlessReadState) {
      context.writeMessage(FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                                                                 Collections.singletonList(new FormsRequestHelper.FormElement(
                                                                "PROMPTLINE1",
                                                                FormsRequestHelper.FormIdType.TEXT,
                                                                String.valueOf(UppConstants.PROCESSING_PLEASE_WAIT_ID)))));
    }
  }

  PaymentData createPaymentData() {
    // PIN data is taken from the current tags, so call this after setTags when the tags must
    // reflect the latest reader response.
    UppPinData pinData = UppPinData.getFromTagsIfExists(tagHolder);
    PaymentData paymentData = new PaymentData(cardData,
                                              tagHolder.getPosTags(),
                                              paymentAmount,
                                              BigDecimal.ZERO,
                                              FallbackMode.NoFallback,
                                              opts.getTransactionType(),
                                              pinData);

    if (dccSelectionData != null) {
      dccSelectionData.addToPaymentDataIfNeeded(paymentData);
    }
    return paymentData;
  }

  void setTags(EmvMessageResponse response) {
    tagHolder = response.getTagHolder();
    // The tag dump is built only when verbose logging is on, and tags in DO_NOT_LOG_TAGS are left
    // out.
    if (context.getLogger().willLog(LogLevel.VERBOSE)) {
      context.getLogger().v(ChipTagDebugger.getDebugString(tagHolder.getPosTags(), DO_NOT_LOG_TAGS));
    }
  }

  void handleTrack2Data(EmvMessageResponse response) {
    context.getLogger().d("Got track2 data for contactless EMV. Waiting for auth request...");
    setTags(response);
    cardData = response.getCardData();
  }

  void handleEmvAuthRequest(EmvMessageResponse response) throws PoiLibFailureException {
    //For raw card read - shouldn't get auth here.
    if (isRawCardRead) {
      context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
      setEvent(new ErrorPoiEvent("Invalid EMV data during raw card read!", 3012));
      finishTransaction(null);
      return;
    }

    //Set tags and card data
    setTags(response);
    cardData = response.getCardData();
    handleAuthDataReceived();
  }

  abstract void handleAuthDataReceived() throws PoiLibFailureException;

  void sendPaymentStartEvent() throws PoiLibFailureException {
    setEvent(new PaymentStartedEvent(cardData));

    // The status is set before the screen request because the save state path inside
    // showIntermediateScreen overwrites it with WAITING_FOR_SAVE_STATE_RESPONSE.
    status = Status.WAITING_FOR_POS_CONTINUATION;

    //Check if we should send progress forms
    showIntermediateScreen();
  }

  void handleResponseCode() throws PoiLibFailureException {
    // Tag 4099 must be present and non-empty; its first character picks the outcome. Any letter
    // other than A, D, E or C does nothing.
    char responseCode = tagHolder.get(4099)
        .getTextValue()
        .charAt(0);

    switch (responseCode) {
      case 'A':
        handlePaymentComplete();
        break;
      case 'D':
        handleDeclineResponseCode();
        break;
      case 'E':
        // 'E' restarts the payment from a card read with the original request.
        status = Status.INACTIVE;
        setNextState(new CardReadState(context));
        passPosRequestMessageToNextState(paymentRequest);
        break;
      case 'C':
        handleRefundComplete();
        break;
    }
  }

  void handleDeclineResponseCode() throws PoiLibFailureException {
    //Check for offline approval
    if (hasResponseFromHost() && context.getHostResponseData().getStatus() == AuthorizationStatus.OFFLINE_APPROVAL) {
      OfflineApprovalRule approvalRule = context.getHostResponseData().getOfflineApprovalRule();
      if (approvalRule == null) {
        approvalRule = OfflineApprovalRule.NONE;
      }

      if (approvalRule.requiresChipApproval()) {
        sendChipDecline();
      } else {
        sendPaymentCompleteEvent();
      }

    } else if (isUppFullRefund()) {
      handleRefundComplete();
    } else {
      sendChipDecline();
    }
  }

  private void sendChipDecline() throws PoiLibFailureException {
    setEvent(new ErrorPoiEvent("ChipDecline",
                               3126,
                               null,
                               context.requiresHostReversal(),
                               createPaymentData(),
                               context.getInteracData(),
                               context.getCurrentTransactionLanguage().language));
    // A chip decline always finishes as OFFLINE_DECLINE, whatever the host replied.
    finishTransaction(AuthorizationStatus.OFFLINE_DECLINE);
  }

  void sendFinalClessSkip() throws PoiLibFailureException {
    context.writeMessage(UppMessageId.EMV_MESSAGE,
                         EmvMessageRequestHelper.resumeAndSkipAutoPromptAtClessTransEnd());
    status = Status.WAITING_FOR_RESUME;
  }

  abstract void handleRefundComplete() throws PoiLibFailureException;

  boolean handleInterac(PosRequestMessage posMessage) {
    //See if we need to verify the interac response
    //If interac mode is on AND we have verified the response, then we are ok to pass to auth state
    if (context.getInteracData().interacMode && !context.getInteracData().verifiedResponse) {
      //We have not set the interac flag yet. Forward this authorization request to KeyExchangeState
      //with VERIFY_TRANSACTION message
      setNextState(new KeyExchangeState(context,
                                        this,
                                        PosRequestMessageType.AUTHORIZATION));

      //Pass message to key exchange
      passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VERIFY_TRANSACTION_RESPONSE,
                                                             posMessage.getData()));
      return true;
    }
    return false;
  }

  void showAuthorizingPrompt() throws PoiLibFailureException {
    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
    UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                                                               Collections.singletonList(new FormsRequestHelper.FormElement(
                                                                   "PROMPTLINE1",
                                                                   FormsRequestHelper.FormIdType.TEXT,
                                                                   String.valueOf(UppConstants.AUTHORIZING_PROMPT_ID))));
    context.writeMessage(message);
  }

  abstract void finishTransaction(AuthorizationStatus authorizationStatus) throws PoiLibFailureException;

  boolean hasResponseFromHost() {
    return context.getHostResponseData() != null;
  }

  boolean hasErrorFromHost() {
    return hasResponseFromHost() && !context.getHostResponseData()
        .getStatus()
        .isApproved();
  }

  /**
   * If the host has requested an insert, let the POS know this transaction is over, but prompt the user to insert next time.
   *
   * @return true if the host had asked for an insert, false otherwise
   */
  boolean shouldPromptForInsert() {
    if (hasResponseFromHost() && context.getHostResponseData()
        .getStatus()
        .equals(AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT)) {
      // The form factor comes from the tags and from the brand found by the card BIN, so cardData
      // and opts must be set. Insert is prompted only when the host asked for contact and the form
      // factor supports it.
      FormFactorCapabilities formFactor = FormFactorHelper.getFormFactorCapabilities(tagHolder,
                                                                                     CardHelper.getCardBrand(opts.getBinMap(),
                                                                                                             cardData.bin()),
                                                                                     false);
      if (formFactor.supportsInsert) {
        context.getLogger().i("This transaction requires inserting the card. Restarting transaction.");

        return true;
      } else {
        context.getLogger()
            .i(formFactor.formFactor.name() + " does not support insert. Ending transaction.");
      }
    }
    return false;
  }

  void sendInsertErrorPrompt() throws PoiLibFailureException {
    UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                                                               Collections.singletonList(new FormsRequestHelper.FormElement(
                                                                   "PROMPTLINE1",
                                                                   FormsRequestHelper.FormIdType.TEXT,
                                                                   String.valueOf(UppConstants.CHIP_INSERT_REQUIRED_PROMPT_ID))),
                                                               2);
    context.writeMessage(message);
    // The device's form reply to this prompt arrives as FORM_ENTRY, which then goes to
    // handleInsertRequired and a restart.
    status = Status.WAITING_FOR_INSERT_ERROR_PROMPT;
    //Will advance to payment start state once device responds
  }

  void sendErrorEventAndFinish() throws PoiLibFailureException {
    // A key exchange error takes priority over the host response for the event. The finish still
    // reads the host status, so a host response must exist here.
    if (hasKeyError) {
      setEvent(new ErrorPoiEvent(errorMessage, errorCode));
    } else {
      setEvent(new ErrorPoiEvent(context.getHostResponseData(),
                                 context.getCurrentTransactionLanguage().language));
    }
    finishTransaction(context.getHostResponseData()
                          .getStatus());
  }

  /**
   * Checks for the UPP 6.80 refund workaround.
   *
   * @return True if the refund is a full refund and the pos needs to be informed of the approval
   */
  protected boolean isUppFullRefund() {
    // Applies only to non-RBA devices on UPP 6.80 and to refunds.
    return !context.isRbaDevice() &&
           UppBugChecker.isUppVersion6_80(context) &&
           opts.getTransactionType() == PaymentTransactionType.REFUND;
  }

  void handlePaymentComplete() throws PoiLibFailureException {
    if (isUppFullRefund()) {
      handleRefundComplete();
    } else {
      sendPaymentCompleteEvent();
    }
  }

  void sendPaymentCompleteEvent() throws PoiLibFailureException {
    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                                         new FinalPaymentResult(createPaymentData(),
                                                                context.getHostResponseData(),
                                                                context.getInteracData(),
                                                                context.getCurrentTransactionLanguage().language)));

    // The transaction finishes with the host status, so a host response must exist here.
    finishTransaction(context.getHostResponseData()
                          .getStatus());
  }

  /**
   * //TODO: Currently only supporting default line display
   *
   * @throws PoiLibFailureException
   */
  private void handleSaveState() throws PoiLibFailureException {
    //Send entry request for line item
    context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
    // The status is set before the restore request so that its reply is recognised in
    // handleDeviceMessage.
    status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
    SaveRestoreHelper.sendRestoreState(context);
  }

  /**
   * Reads VAS data first if requested, otherwise starts the payment right away.
   */
  protected void handleBasicDataAvailable() throws PoiLibFailureException {
    if (checkForVas) {
      context.writeMessage(UppMessageId.VAS, UppMessageConstants.READ_VAS_DATA);
      status = Status.WAITING_FOR_VAS_DATA;
    } else {
      sendPaymentStartEvent();
    }
  }

  PoiEvent getEventForTesting() {
    return getEvent();
  }
}

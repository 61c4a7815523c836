/*
 * Starts a payment on the device: on a PAYMENT request it soft-resets the device and sends the
 * transaction type for non-sale payments. For some refunds it also sends a payment-type request
 * and waits for the device's reply. It then sends the amount and hands the same request to a new
 * CardReadState. The status field records whether a device reply is still awaited, and opts must
 * be set by handlePosMessage before any amount is sent.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.AmountFormatter;
import com.valrefen.upp.payment.PaymentTransactionTypeConverter;
import com.valrefen.upp.payment.PaymentTypeRequestHelper;

import java.math.BigDecimal;

public class PaymentStartState extends AbstractUppDeviceState {
  enum Status {
    INACTIVE,
    WAITING_FOR_PAYMENT_TYPE_MESSAGE,
  }

  private PosRequestMessage paymentMessage;
  private Status status;
  private PaymentOptions opts;


  PaymentStartState(UppContext context) {
    super(context);
    status = Status.INACTIVE;
    paymentMessage = null;
  }

  @Override protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
    // Any device message counts as the payment-type reply; its content is not inspected.
    if (status == Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE) {
      transitionToCardReadState();
    } else {
      context.getLogger().i("Ignoring message: " + message);
    }
  }

  @Override protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
    if (message.getType() == PosRequestMessageType.PAYMENT) {
      paymentMessage = message;
      opts = (PaymentOptions) paymentMessage.getData();
      context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);

      // Only non-sale types send TRANS_TYPE; a SALE goes straight to the amount and card read.
      if (!opts.getTransactionType()
          .equals(PaymentTransactionType.SALE)) {
        sendTransactionTypeMessage();

        // The payment-type wait applies only to refunds with quick chip enabled on non-RBA
        // devices; other refunds continue at once like any other non-sale.
        if (opts.getTransactionType()
            .equals(PaymentTransactionType.REFUND) && context.isQuickChipEnabled() && !context.isRbaDevice()) {

          if (context.isDebitEnabled()) {
            context.writeMessage(UppMessageId.SET_PAYMENT_REQ,
                PaymentTypeRequestHelper.createConditionalDebitPayload());
          } else {
            context.writeMessage(UppMessageId.SET_PAYMENT_REQ,
                PaymentTypeRequestHelper.createUnconditionalCreditPayload());
          }

          // Returning here defers the amount and card-read transition until handleDeviceMessage
          // sees the device's response.
          status = Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE;
          return;
        }
      }

      transitionToCardReadState();
    } else {
      super.handlePosMessage(message);
    }
  }

  private void transitionToCardReadState() throws PoiLibFailureException {
    sendAmountMessage();
    setNextState(new CardReadState(context));
    passPosRequestMessageToNextState(paymentMessage);
  }

  private void sendTransactionTypeMessage() throws PoiLibFailureException {
    byte[] payload = PaymentTransactionTypeConverter.toBytes(opts.getTransactionType());

    context.writeMessage(UppMessageId.TRANS_TYPE, payload);
  }

  private void sendAmountMessage() throws PoiLibFailureException {
    String amount;

    // A null, zero or negative total is replaced by one, e.g. a total of 0.00 is formatted from
    // BigDecimal.ONE, so the amount sent is always positive.
    if (opts.getTotalAmount() != null && opts.getTotalAmount().compareTo(BigDecimal.ZERO) > 0) {
      amount = AmountFormatter.formatAmount(opts.getTotalAmount());
    } else {
      amount = AmountFormatter.formatAmount(BigDecimal.ONE);
    }

    byte[] payload = amount.getBytes(UppConstants.UPP_CHARSET);

    context.writeMessage(UppMessageId.AMOUNT, payload);
  }
}

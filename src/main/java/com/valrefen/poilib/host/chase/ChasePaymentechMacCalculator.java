/*
 * Builds the ASCII byte blocks that are MACed for Chase Paymentech Canada Interac messages: the
 * outgoing transaction request, the host's transaction response and the key-load response. A
 * request block joins the terminal ID taken from the host support object, a processing code, the
 * encrypted PAN padded to card width, a 12-digit amount, the Interac sequence number and an
 * account-type digit. A response block uses fields from the host control data, parsed with
 * ChaseControlData, together with the approval code and, when a MAC key is present, the new keys.
 */
package com.valrefen.poilib.host.chase;

import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.util.ByteBuilder;
import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * MAC calculator for the Chase Paymentech Canada host.
 */
public class ChasePaymentechMacCalculator extends MacCalculator
{
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * These widths only size the StringBuilder buffers; appended values are not checked against
     * them.
     */
    private static final int TERMINAL_ID_LENGTH = 15;
    private static final int PROCESSING_CODE_LENGTH = 6;
    private static final int MAX_CARD_LENGTH = 19;
    private static final int FINAL_AMOUNT_LENGTH = 12;
    private static final int SEQUENCE_NUM_LENGTH = 12;
    private static final int ACCOUNT_TYPE_LENGTH = 1;
    private static final int HOST_TRANS_REF_LENGTH = 16;
    private static final int INTERAC_SEQUENCE_LENGTH = 12;
    private static final int APPROVAL_CODE_LENGTH = 6;
    private static final int TRACE_NUMBER_LENGTH = 8;
    /**
     * Written in place of a missing approval code so that later fields keep their positions.
     */
    private static final String SIX_SPACES = StringUtil.repeat(' ', APPROVAL_CODE_LENGTH);

    private final ChasePaymentechCanadaHostSupport hostSupport;

    public ChasePaymentechMacCalculator(ChasePaymentechCanadaHostSupport hostSupport)
    {
        if (hostSupport == null)
        {
            throw new IllegalArgumentException("ChasePaymentechCanadaHostSupport cannot be null");
        }

        this.hostSupport = hostSupport;
    }

    @Override
    public byte[] getTransactionRequestMacBlock(InteracData interacData)
    {
        // The encrypted PAN takes the place of the clear PAN in the block, while the padding is
        // based on the clear PAN length, so both are required.
        if (interacData.encryptedPan == null)
        {
            throw new IllegalStateException("PanSredMac is not available");
        }

        if (interacData.panLength <= 0)
        {
            throw new IllegalStateException("Cannot determine length of original PAN");
        }

        // Pad the PAN out with spaces. This will help us maintain field length.
        int panPadLength = MAX_CARD_LENGTH - interacData.panLength;

        // The terminal ID is the PNS ID; it stays null until one is stored or received, which
        // makes the check below throw.
        String terminalId = hostSupport.getMacTerminalId();

        if (StringUtil.isNullOrEmpty(terminalId))
        {
            throw new IllegalStateException("TerminalId is not set!");
        }

        StringBuilder buf = new StringBuilder(
                TERMINAL_ID_LENGTH
                + PROCESSING_CODE_LENGTH
                + interacData.encryptedPan.length + panPadLength
                + FINAL_AMOUNT_LENGTH
                + SEQUENCE_NUM_LENGTH
                + ACCOUNT_TYPE_LENGTH);

        buf.append(terminalId);

        buf.append(getProcessingCode(interacData));

        buf.append(new String(interacData.encryptedPan));

        // Pads to the 19-character card width measured on the clear PAN, e.g. a 16-digit PAN adds
        // three spaces after the encrypted PAN.
        buf.append(StringUtil.repeat(' ', panPadLength));

        // Checked before get12DigitAmount, which would otherwise fail on the null amount.
        if (interacData.finalPaymentAmount == null)
        {
            throw new IllegalStateException("FinalPaymentAmount is not set!");
        }

        buf.append(get12DigitAmount(interacData));

        buf.append(interacData.interacSequenceNumber);

        // Account type
        switch (interacData.accountType)
        {
            // Account digit: 1 for checking, 2 for savings and 0 for any other type.
            case CHECKING:
                buf.append("1");
                break;

            case SAVINGS:
                buf.append("2");
                break;

            default:
                buf.append("0");
                break;
        }

        return buf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getTransactionResponseMacBlock(InteracData interacData)
    {
        String hostControlDataResponse = interacData.hostControlDataResponse;

        if (StringUtil.isNullOrEmpty(hostControlDataResponse))
        {
            throw new IllegalStateException("HostControlData is missing!");
        }

        // The trace number falls back to 00000000 when a CPCH:TP reply omits it or leaves it
        // empty.
        ChaseControlData controlData = ChaseControlData.parse(hostControlDataResponse);

        // Capacity hint only: 32 extra characters are reserved for the two keys that are appended
        // when a MAC key is present.
        int initSize = 0;

        if (interacData.keyData.getMacKey() != null)
        {
            initSize = 32;
        }

        initSize += HOST_TRANS_REF_LENGTH
                + INTERAC_SEQUENCE_LENGTH
                + APPROVAL_CODE_LENGTH
                + TRACE_NUMBER_LENGTH;

        StringBuilder buf = new StringBuilder(initSize)
                .append(controlData.getHostTransRefNum())
                .append(interacData.interacSequenceNumber);

        // A missing approval code becomes six spaces so the trace number stays at a fixed offset.
        if (interacData.approvalCode == null)
        {
            buf.append(SIX_SPACES);
        }
        else
        {
            buf.append(interacData.approvalCode);
        }

        // Appending a null key writes the text "null", so the keys are appended only when a MAC key is present.
        buf.append(controlData.getTraceNumber());

        if (interacData.keyData.getMacKey() != null)
        {
            // The PIN key comes before the MAC key, the same order used in the key-load block.
            buf.append(interacData.keyData.getPinKey())
                    .append(interacData.keyData.getMacKey());
        }

        String b = buf.toString();

        return b.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getKeyLoadResponseMacBlock(InteracData interacData)
    {
        // Both keys must be present, since getBytes on a null key throws a NullPointerException.
        ByteBuilder bb = new ByteBuilder(32);
        bb.add(interacData.keyData.getPinKey().getBytes(StandardCharsets.US_ASCII));
        bb.add(interacData.keyData.getMacKey().getBytes(StandardCharsets.US_ASCII));
        return bb.toArray();
    }

    static String getProcessingCode(InteracData interacData)
    {
        // Base code is 009700; a refund sets the first digit, giving 209700, while a non-refund
        // cash-back sets the second, giving 099700, so a refund never carries the cash-back digit.
        char[] code = { '0', '0', '9', '7', '0', '0' };

        if (interacData.paymentMode == PaymentTransactionType.REFUND)
        {
            code[0] = '2';
        }
        else if (interacData.cashBackTransaction)
        {
            code[1] = '9';
        }

        return new String(code);
    }

    static String get12DigitAmount(InteracData interacData)
    {
        // Converts to cents and drops any fraction toward zero, e.g. 12.345 becomes 1234 and is
        // printed as 000000001234.
        BigDecimal fpa = interacData.finalPaymentAmount.multiply(ONE_HUNDRED);
        return String.format(Locale.US, "%012d", fpa.toBigInteger());
    }
}

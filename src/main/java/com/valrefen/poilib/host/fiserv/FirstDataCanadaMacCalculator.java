/*
 * Builds the ASCII text blocks that First Data Canada MACs are computed over, with fields
 * separated by single spaces. The request and response blocks share the same leading fields:
 * encrypted PAN, processing code, the amount as 12 digits of cents, the sequence number without
 * its first six characters, and the full sequence number. The response block then adds an approval
 * code and any keys present. The key-load response block puts zero fillers in the transaction
 * field slots and takes the trace number from the parsed HCD.
 */
package com.valrefen.poilib.host.fiserv;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.host.AccountType;
import com.valrefen.poilib.host.MacCalculator;
import com.valrefen.poilib.util.StringUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FirstDataCanadaMacCalculator extends MacCalculator {
    /**
     * This is used as a substring offset. For example, "000007000042".substring(6) gives "000042",
     * the counter part of the sequence number.
     */
    private static final int TRACE_NUMBER_LENGTH = 6;
    private static final int SEQUENCE_NUM_LENGTH = 12;
    private static final int PAN_LENGTH = 36;
    private static final int PROCESSING_CODE_LENGTH = 6;
    private static final int FINAL_AMOUNT_LENGTH = 12;
    private static final int APPROVAL_CODE_LENGTH = 2;

    private static final String ZEROS_6 = StringUtil.repeat('0', TRACE_NUMBER_LENGTH);
    private static final String ZEROS_12 = StringUtil.repeat('0', SEQUENCE_NUM_LENGTH);
    private static final String ZEROS_19 = StringUtil.repeat('0', 19);

    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    FirstDataCanadaHostSupport _hs;

    public FirstDataCanadaMacCalculator(FirstDataCanadaHostSupport hostSupport) {
        _hs = hostSupport;
    }

    /**
     * The amount is scaled to cents and truncated. For example, 12.34 gives 1234, formatted as
     * "000000001234", and 1.005 gives 100.5, truncated to 100.
     */
    static String get12DigitAmount(BigDecimal amount) {
        // Amount in cents, zero-padded to 12 digits
        return String.format(Locale.US, "%012d", amount.multiply(ONE_HUNDRED).toBigInteger());
    }

    /**
     * A null key is skipped together with its leading separator, so absent keys leave no trace in
     * the block.
     */
    static void appendKey(StringBuilder builder, String key) {
        if(key != null) {
            builder.append(' ');
            builder.append(key);
        }
    }

    /**
     * The processing code is six digits. Non-refunds put the account digit in the fourth position
     * (001000 or 002000), while refunds start with 20 and put it in the fifth position (200010 or
     * 200020).
     */
    StringBuilder appendProcessingCode(StringBuilder builder, InteracData idata) {
        AccountType acctType = idata.accountType;

        // Every payment mode other than REFUND takes the purchase-style codes.
        if (idata.paymentMode != PaymentTransactionType.REFUND) {
            if (acctType == AccountType.SAVINGS)
                builder.append("001000");
            else if (acctType == AccountType.CHECKING)
                builder.append("002000");
            else
                builder.append("000000");
        } else {
            if (acctType == AccountType.SAVINGS)
                builder.append("200010");
            else if (acctType == AccountType.CHECKING)
                builder.append("200020");
            else
                builder.append("200000");
        }
        return builder;
    }

    @Override
    public byte[] getTransactionRequestMacBlock(InteracData idata) {
        // The request block is the response block without the approval code and keys.
        String pan = new String(idata.encryptedPan);

        StringBuilder sb = new StringBuilder(76);
        sb.append(pan);
        sb.append(' ');
        appendProcessingCode(sb, idata);
        sb.append(' ');
        sb.append(get12DigitAmount(idata.finalPaymentAmount));
        sb.append(' ');
        // This throws if the sequence number is shorter than six characters.
        sb.append(idata.interacSequenceNumber.substring(TRACE_NUMBER_LENGTH));
        sb.append(' ');
        sb.append(idata.interacSequenceNumber);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getTransactionResponseMacBlock(InteracData idata) {
        // Only ONLINE_APPROVAL counts as approved. Any other status MACs the final payment amount
        // with approval code "57" instead of the approved amount with "00".
        boolean approved = idata.authorizationStatus == AuthorizationStatus.ONLINE_APPROVAL;
        BigDecimal amt = approved ? idata.approvedAmount : idata.finalPaymentAmount;
        String pan = new String(idata.encryptedPan);

        StringBuilder sb = new StringBuilder(79);
        sb.append(pan);
        sb.append(' ');
        appendProcessingCode(sb, idata);
        sb.append(' ');
        sb.append(get12DigitAmount(amt));
        sb.append(' ');
        sb.append(idata.interacSequenceNumber.substring(TRACE_NUMBER_LENGTH));
        sb.append(' ');
        sb.append(idata.interacSequenceNumber);
        sb.append(' ');
        sb.append(approved ? "00" : "57");
        appendKey(sb, idata.keyData.getMacKey());
        appendKey(sb, idata.keyData.getFieldKey());
        appendKey(sb, idata.keyData.getPinKey());
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] getKeyLoadResponseMacBlock(InteracData idata) {
        // The trace number comes from the KP fields of the HCD. Other message types leave it null.
        FirstDataControlData hcd = FirstDataControlData.parse(idata.hostControlData);

        StringBuilder sb = new StringBuilder(113);
        // The fillers stand in for the PAN (19 zeros), processing code (6), amount (12) and
        // sequence number (12). Unlike the response block, all three keys are appended
        // unconditionally, each with a separator.
        sb.append(ZEROS_19).append(' ');
        sb.append(ZEROS_6).append(' ');
        sb.append(ZEROS_12).append(' ');
        sb.append(hcd.traceNumber).append(' ');
        sb.append(ZEROS_12).append(' ');
        sb.append("00").append(' ');
        sb.append(idata.keyData.getMacKey()).append(' ');
        sb.append(idata.keyData.getFieldKey()).append(' ');
        sb.append(idata.keyData.getPinKey());
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }
}

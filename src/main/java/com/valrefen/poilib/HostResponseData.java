package com.valrefen.poilib;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.keys.KeyData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * A class for responding to the library with host data to complete the transaction
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class HostResponseData
{

    /**
     * Status of the authorization
     */
    private AuthorizationStatus status;

    /**
     * A decision directive for the transaction response
     */
    private String decision;

    /**
     * The reason for the response if applicable
     */
    private String reasonCode;

    /**
     * The processor's reason code before the decision response
     */
    private String processorResponseCode;

    /**
     * A host produced message
     */
    private String message;

    /**
     * Some host produced data
     */
    private String hostControlData;


    /**
     * The authorization's approval code
     */
    private String approvalCode;

    /**
     * The time of the authorization
     */
    private Date transactionDateTime;

    /**
     * The approved amount for the transaction
     */
    private BigDecimal approvedAmount;

    /**
     * Whether or not the host wishes for the library to handle if it wants to suppress
     * the signature prompt or not
     */
    private boolean suppressSignaturePrompt;

    /**
     * Display lines if supported.
     */
    private String[] displayLines;

    /**
     * Set of tags relating to the card if applicable
     */
    private ArrayList<ChipTag> chipData;

    // Key data returned by the host, if any; null unless set.
    private KeyData keyData;

    // Throws NullPointerException if setStatus was never called, since status has no default.
    public boolean shouldReverseOnFailure()
    {
        return status.isFromHost() && status.isApproved();
    }

    public String getDecision()
    {
        return decision;
    }

    /**
     * This is the decision to complete the auth with
     * @param decision
     */
    public void setDecision(String decision)
    {
        this.decision = decision;
    }

    public String getReasonCode()
    {
        return reasonCode;
    }

    public void setReasonCode(final String reasonCode)
    {
        this.reasonCode = reasonCode;
    }

    public String getProcessorResponseCode()
    {
        return processorResponseCode;
    }

    public void setProcessorResponseCode(final String processorResponseCode)
    {
        this.processorResponseCode = processorResponseCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(final String message)
    {
        this.message = message;
    }

    public String getApprovalCode()
    {
        return approvalCode;
    }

    public void setApprovalCode(final String approvalCode)
    {
        this.approvalCode = approvalCode;
    }

    public Date getTransactionDateTime()
    {
        return transactionDateTime;
    }

    public void setTransactionDateTime(final Date transactionDateTime)
    {
        this.transactionDateTime = transactionDateTime;
    }

    public BigDecimal getApprovedAmount()
    {
        return approvedAmount;
    }

    /**
     * Setting a null value accepts whatever amount was approved
     * @param approvedAmount
     */
    public void setApprovedAmount(final BigDecimal approvedAmount)
    {
        // A null value means accept whatever amount was approved.
        this.approvedAmount = approvedAmount;
    }

    public boolean isSuppressSignaturePrompt()
    {
        return suppressSignaturePrompt;
    }

    /**
     * If ture, the library will not prompt for a signature on this transaction.
     * If false, the library will prompt for a signature
     *
     * @param suppressSignaturePrompt
     */
    public void setSuppressSignaturePrompt(final boolean suppressSignaturePrompt)
    {
        this.suppressSignaturePrompt = suppressSignaturePrompt;
    }

    public String[] getDisplayLines()
    {
        return displayLines;
    }

    /**
     * Sets the device's display lines for the device to show. Not all devices support
     * display lines, so internally, the check is made before display.
     * <p/>
     * Setting this lets arbitrary, host-directed messages to be displayed. Use of this
     * feature is meant to respond with a blank string or an array of lines that has a length
     * of 0.
     *
     * @param displayLines A String array of lines to display on the device's screen
     */
    public void setDisplayLines(final String[] displayLines)
    {
        // The array is kept by reference; a null value or an empty array means no host lines are
        // shown.
        this.displayLines = displayLines;
    }

    public AuthorizationStatus getStatus()
    {
        return status;
    }

    /**
     * A response of approved reverses the transaction if there is a subsequent failure
     * @param status
     */
    public void setStatus(final AuthorizationStatus status)
    {
        // An approved status that came from the host makes shouldReverseOnFailure return true.
        this.status = status;
    }

    public ArrayList<ChipTag> getChipData()
    {
        return chipData;
    }

    // The list is stored without copying.
    public void setChipData(final ArrayList<ChipTag> chipData)
    {
        this.chipData = chipData;
    }

    public KeyData getKeyData()
    {
        return keyData;
    }

    public void setKeyData(final KeyData keyData)
    {
        this.keyData = keyData;
    }

    public String getHostControlData()
    {
        return hostControlData;
    }

    public void setHostControlData(final String hostControlData)
    {
        this.hostControlData = hostControlData;
    }

    /**
     * The rule used to provide this offline approval is indicative of the libraries support for
     * different messaging flags and procedures. Currently, the only accepted value is UK or null.
     */
    private OfflineApprovalRule offlineApprovalRule;

    public OfflineApprovalRule getOfflineApprovalRule()
    {
        return offlineApprovalRule;
    }

    /**
     * Set the type of rule that lead to this status and refered to the host for an update. If this
     * value is not transmitted from the host, the library uses its default procedures.
     *
     * @param offlineApprovalRule
     */
    public void setOfflineApprovalRule(final OfflineApprovalRule offlineApprovalRule)
    {
        this.offlineApprovalRule = offlineApprovalRule;
    }

}

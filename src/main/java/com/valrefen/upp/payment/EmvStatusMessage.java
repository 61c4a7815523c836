/*
 * Parses an EMV status payload into immutable string fields, one field per position in a fixed
 * layout. The constructor skips three leading bytes, then reads a status code, a packet number and
 * a packet type, and skips one more byte. If the payload ends there, it stops. Otherwise it reads
 * a two-character transaction code followed by thirty-three single-character flags in a fixed
 * order. Fields are read strictly in declaration order, so adding, removing or reordering a read
 * shifts every later field. toString renders every field for logging.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;

public final class EmvStatusMessage
{


    /**
     * Two characters decoded with UppConstants.UPP_CHARSET, read right after the three ignored
     * leading bytes.
     */
    public final String statusCode;
    /**
     * This field and packetType are one character each from the header, and they are set in every
     * instance, including header-only payloads.
     */
    public final String currentPacketNum;
    public final String packetType;
    /**
     * This field and every one below it is an empty string when the payload stops after the
     * header.
     */
    public final String transCode;
    /**
     * Each field from here through clessError is one character, read in the order declared.
     */
    public final String chipCardStatus;
    public final String emvStarted;
    public final String emvCompleted;
    public final String languageSelected;
    public final String applicationSelected;
    public final String applicationConfirmed;
    public final String rewardsRequest;
    public final String paymentTypeRequest;
    public final String amountConfirmed;
    public final String lastPinTry;
    public final String offlinePinEntered;
    public final String accountTypeSelected;
    public final String authRequestSent;
    public final String authResponseReceived;
    public final String confirmationResponseSent;
    public final String transactionCancelled;
    public final String invalidCardData;
    public final String blockDetected;
    public final String error;
    public final String prematureCardRemoval;
    public final String cardNotSupported;
    public final String macVerifyRequired;
    public final String postConfirmWaitStarted;
    public final String sigRequestStarted;
    public final String transPrepSent;
    public final String emvFlowSuspended;
    public final String onlinePinRequested;
    public final String currentEmvStep;
    /**
     * The reserved positions are still read so that cashback, clessStatus and clessError land at
     * their own offsets.
     */
    public final String reserved1;
    public final String reserved2;
    public final String cashback;
    public final String clessStatus;
    public final String clessError;

    /**
     * Expects eight header positions: three ignored, two for status, one for the packet number,
     * one for the packet type and one skipped. A full payload follows them with 35 more, two for
     * transCode and one for each of the 33 flags.
     */
    public EmvStatusMessage(ImmutableByteBuffer payload)
    {
        ByteScanner byteScanner = new ByteScanner(payload, UppConstants.UPP_CHARSET);
        // The returned bytes are discarded; only the advance of the scanner matters.
        byteScanner.readBytes(3); // ignore ID, MsgLen
        statusCode = byteScanner.readString(2);
        currentPacketNum = byteScanner.readString(1);
        packetType = byteScanner.readString(1);
        byteScanner.readByte(); // Ignore MAC;
        // Final fields must be assigned on every path, so this short form sets all body fields to
        // empty strings before returning. A payload of exactly the eight header positions takes
        // this branch.
        if (byteScanner.hasReadAll())
        {
            transCode = "";
            chipCardStatus = "";
            emvStarted = "";
            emvCompleted = "";
            languageSelected = "";
            applicationSelected = "";
            applicationConfirmed = "";
            rewardsRequest = "";
            paymentTypeRequest = "";
            amountConfirmed = "";
            lastPinTry = "";
            offlinePinEntered = "";
            accountTypeSelected = "";
            authRequestSent = "";
            authResponseReceived = "";
            confirmationResponseSent = "";
            transactionCancelled = "";
            invalidCardData = "";
            blockDetected = "";
            error = "";
            prematureCardRemoval = "";
            cardNotSupported = "";
            macVerifyRequired = "";
            postConfirmWaitStarted = "";
            sigRequestStarted = "";
            transPrepSent = "";
            emvFlowSuspended = "";
            onlinePinRequested = "";
            currentEmvStep = "";
            reserved1 = "";
            reserved2 = "";
            cashback = "";
            clessStatus = "";
            clessError = "";
            return;
        }
        transCode = byteScanner.readString(2);
        chipCardStatus = byteScanner.readString(1);
        emvStarted = byteScanner.readString(1);
        emvCompleted = byteScanner.readString(1);
        languageSelected = byteScanner.readString(1);
        applicationSelected = byteScanner.readString(1);
        applicationConfirmed = byteScanner.readString(1);
        rewardsRequest = byteScanner.readString(1);
        paymentTypeRequest = byteScanner.readString(1);
        amountConfirmed = byteScanner.readString(1);
        lastPinTry = byteScanner.readString(1);
        offlinePinEntered = byteScanner.readString(1);
        accountTypeSelected = byteScanner.readString(1);
        authRequestSent = byteScanner.readString(1);
        authResponseReceived = byteScanner.readString(1);
        confirmationResponseSent = byteScanner.readString(1);
        transactionCancelled = byteScanner.readString(1);
        invalidCardData = byteScanner.readString(1);
        blockDetected = byteScanner.readString(1);
        error = byteScanner.readString(1);
        prematureCardRemoval = byteScanner.readString(1);
        cardNotSupported = byteScanner.readString(1);
        macVerifyRequired = byteScanner.readString(1);
        postConfirmWaitStarted = byteScanner.readString(1);
        sigRequestStarted = byteScanner.readString(1);
        transPrepSent = byteScanner.readString(1);
        emvFlowSuspended = byteScanner.readString(1);
        onlinePinRequested = byteScanner.readString(1);
        currentEmvStep = byteScanner.readString(1);
        reserved1 = byteScanner.readString(1);
        reserved2 = byteScanner.readString(1);
        cashback = byteScanner.readString(1);
        clessStatus = byteScanner.readString(1);
        clessError = byteScanner.readString(1);
    }

    /**
     * Every field is quoted, so the empty strings from a header-only payload show as ''.
     */
    @Override
    public String toString()
    {
        return "EmvStatusMessage{" +
                "statusCode='" + statusCode + '\'' +
                ", currentPacketNum='" + currentPacketNum + '\'' +
                ", packetType='" + packetType + '\'' +
                ", transCode='" + transCode + '\'' +
                ", chipCardStatus='" + chipCardStatus + '\'' +
                ", emvStarted='" + emvStarted + '\'' +
                ", emvCompleted='" + emvCompleted + '\'' +
                ", languageSelected='" + languageSelected + '\'' +
                ", applicationSelected='" + applicationSelected + '\'' +
                ", applicationConfirmed='" + applicationConfirmed + '\'' +
                ", rewardsRequest='" + rewardsRequest + '\'' +
                ", paymentTypeRequest='" + paymentTypeRequest + '\'' +
                ", amountConfirmed='" + amountConfirmed + '\'' +
                ", lastPinTry='" + lastPinTry + '\'' +
                ", offlinePinEntered='" + offlinePinEntered + '\'' +
                ", accountTypeSelected='" + accountTypeSelected + '\'' +
                ", authRequestSent='" + authRequestSent + '\'' +
                ", authResponseReceived='" + authResponseReceived + '\'' +
                ", confirmationResponseSent='" + confirmationResponseSent + '\'' +
                ", transactionCancelled='" + transactionCancelled + '\'' +
                ", invalidCardData='" + invalidCardData + '\'' +
                ", blockDetected='" + blockDetected + '\'' +
                ", error='" + error + '\'' +
                ", prematureCardRemoval='" + prematureCardRemoval + '\'' +
                ", cardNotSupported='" + cardNotSupported + '\'' +
                ", macVerifyRequired='" + macVerifyRequired + '\'' +
                ", postConfirmWaitStarted='" + postConfirmWaitStarted + '\'' +
                ", sigRequestStarted='" + sigRequestStarted + '\'' +
                ", transPrepSent='" + transPrepSent + '\'' +
                ", emvFlowSuspended='" + emvFlowSuspended + '\'' +
                ", onlinePinRequested='" + onlinePinRequested + '\'' +
                ", currentEmvStep='" + currentEmvStep + '\'' +
                ", reserved1='" + reserved1 + '\'' +
                ", reserved2='" + reserved2 + '\'' +
                ", cashback='" + cashback + '\'' +
                ", clessStatus='" + clessStatus + '\'' +
                ", clessError='" + clessError + '\'' +
                '}';
    }
}

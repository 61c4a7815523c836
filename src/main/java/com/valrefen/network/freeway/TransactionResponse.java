/*
 * TransactionResponse holds the reply to a submit call. Simple XML fills the annotated fields from
 * the first SubmitResult element under a SubmitResponse root and skips unknown elements because
 * the root is not strict. The @Transient fields are never read from XML; code sets them through
 * the builder, the two setters or the public safData field. The static factories use the builder
 * to make responses produced locally, for offline declines and FASTA outcomes. Lombok adds fluent
 * getters such as decision() and equals/hashCode over every field except offlineMessage.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.AuthResponseData;
import com.valrefen.network.freeway.models.CaptureResponseData;
import com.valrefen.network.freeway.models.CreditResponseData;
import com.valrefen.network.freeway.models.DccRateResponseData;
import com.valrefen.network.freeway.models.EodReplyData;
import com.valrefen.network.freeway.models.FollowupReplyData;
import com.valrefen.network.freeway.models.InvalidField;
import com.valrefen.network.freeway.models.MissingField;
import com.valrefen.network.freeway.models.NetworkData;
import com.valrefen.network.freeway.models.ReceiptData;
import com.valrefen.network.freeway.models.TokenCreationResponseData;
import com.valrefen.network.freeway.models.TokenInformation;
import com.valrefen.network.freeway.models.VoidResponseData;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafStorageData;

import java.util.ArrayList;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@Root(name = "SubmitResponse", strict = false)
@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
public final class TransactionResponse {

    /**
     * Kept out of the XML mapping and set only by setApiHookGeneratedId or the builder, yet still
     * counted in equals and hashCode.
     */
    @Transient
    private String apiHookGeneratedId;

    /**
     * Excluded from equality, so two responses that differ only in their offline message compare
     * equal.
     */
    @Transient
    @EqualsAndHashCode.Exclude
    private OfflineMessage offlineMessage;

    /**
     * Public and without a Lombok getter, so callers read and write the field directly.
     */
    @Transient
    @Getter(AccessLevel.NONE)
    public SafStorageData safData;

    /**
     * The false default applies only to instances not made by the builder; the builder constructor
     * assigns its argument directly, so it stays null unless posStored is set.
     */
    @Transient
    private Boolean posStored = false;

    @Element(required=false)
    @Path("SubmitResult[1]")
    private String decision;

    /**
     * An absent list element leaves this null rather than empty, so callers must check for null
     * before iterating.
     */
    @ElementList(required = false)
    @Path("SubmitResult[1]")
    private ArrayList<InvalidField> invalidFields;

    @Element(required=false)
    @Path("SubmitResult[1]")
    private String merchantReferenceCode;

    @ElementList(required = false)
    @Path("SubmitResult[1]")
    private ArrayList<MissingField> missingFields;

    /**
     * Integer rather than int, so an absent reasonCode reads as null and is not confused with 0.
     */
    @Element(required=false)
    @Path("SubmitResult[1]")
    private Integer reasonCode;

    @Element(name="requestID", required=false)
    @Path("SubmitResult[1]")
    private String requestId;

    /**
     * Each reply block is mapped by its XML element name and stays null when the response lacks
     * it, so callers must null-check the block for the request they sent.
     */
    @Element(name="ccAuthReply", required = false)
    @Path("SubmitResult[1]")
    private AuthResponseData authResponseData;

    @Element(name="ccCaptureReply", required = false)
    @Path("SubmitResult[1]")
    private CaptureResponseData captureResponseData;

    @Element(name="ccCreditReply", required = false)
    @Path("SubmitResult[1]")
    private CreditResponseData creditResponseData;

    @Element(name="dccReply", required = false)
    @Path("SubmitResult[1]")
    private DccRateResponseData dccResponseData;

    @Element(name="voidReply", required = false)
    @Path("SubmitResult[1]")
    private VoidResponseData voidResponseData;

    @Element(name = "ccFollowupReply", required = false)
    @Path("SubmitResult[1]")
    private FollowupReplyData followupReplyData;

    /**
     * Besides XML, this can be replaced via setNetworkData; SecretStringAccessor reads its key
     * strings and returns null for any key left unset.
     */
    @Element(required = false)
    @Path("SubmitResult[1]")
    private NetworkData networkData;

    @Element(name = "tokenInformation", required = false)
    @Path("SubmitResult[1]")
    private TokenInformation tokenInformation;

    @Element(name = "tokenCreateReply", required = false)
    @Path("SubmitResult[1]")
    private TokenCreationResponseData tokenCreationResponseData;

    @Element(required = false)
    @Path("SubmitResult[1]")
    private ReceiptData receiptData;

    @Element(name = "eodReply", required = false)
    @Path("SubmitResult[1]")
    private EodReplyData eodReplyData;

    public static TransactionResponse createOfflineDeclineResponse() {
        // Delegates with a null offline message, giving the same decline without message details.
        return TransactionResponse.createOfflineDeclineResponse(null);
    }

    public static TransactionResponse createOfflineDeclineResponse(OfflineMessage offlineMessage) {
        // Only decision, reasonCode and offlineMessage are set, so requestId is null and
        // VoidRequestHelperResponse.voided classifies such a response as NONE.
        return TransactionResponse.builder()
                .decision("FAILURE")
                .reasonCode(FreewayConstants.OFFLINE_DECLINE_REASON_CODE)
                .offlineMessage(offlineMessage)
                .build();
    }

    /**
     * Factory method that creates a TransactionResponse that indicates a
     * FASTA-received failure.
     *
     * @return A {@link TransactionResponse} with a FAILURE decision and reason code 409.
     */
    public static TransactionResponse createFastaTransactionFailureResponse() {
        // The FAILURE decision matches the offline decline; only the reason code tells the two
        // apart.
        return TransactionResponse.builder()
                .decision("FAILURE")
                .reasonCode(FreewayConstants.FASTA_TRANSACTION_ERROR_CODE)
                .build();
    }

    /**
     * Factory method that creates a TransactionResponse indicating that the
     * state of the auth is unknown.
     *
     * @return  A {@link TransactionResponse} indicating a FASTA REJECT.
     */
    public static TransactionResponse createFastaSafeguardResponse() {
        // Uses REJECT instead of FAILURE, which separates this unknown-state case from the failure
        // factories before the reason code is read.
        return TransactionResponse.builder()
                .decision("REJECT")
                .reasonCode(FreewayConstants.FASTA_ALREADY_ACK_REASON_CODE)
                .build();
    }

    /**
     * Gives the XML mapper a parameterless constructor to create an instance before it fills the
     * annotated fields.
     */
    public TransactionResponse() {
        this.posStored = false;
    }

    /**
     * The hook id can only be attached after construction through this setter or through the
     * builder.
     */
    public void setApiHookGeneratedId(String id) {
        this.apiHookGeneratedId = id;
    }

    /**
     * Lets callers replace the parsed network data after deserialization, which also changes
     * equals and hashCode.
     */
    public void setNetworkData(NetworkData data) {
        this.networkData = data;
    }

    /**
     * toBuilder lets callers copy a response and change selected fields; the builder supplies no
     * defaults, so unset fields become null.
     */
    @lombok.Builder(toBuilder = true)
    public TransactionResponse(String apiHookGeneratedId,
                               OfflineMessage offlineMessage,
                               SafStorageData safData,
                               Boolean posStored,
                               String decision,
                               ArrayList<InvalidField> invalidFields,
                               String merchantReferenceCode,
                               ArrayList<MissingField> missingFields,
                               Integer reasonCode,
                               String requestId,
                               AuthResponseData authResponseData,
                               CaptureResponseData captureResponseData,
                               CreditResponseData creditResponseData,
                               DccRateResponseData dccResponseData,
                               VoidResponseData voidResponseData,
                               FollowupReplyData followupReplyData,
                               NetworkData networkData,
                               TokenInformation tokenInformation,
                               TokenCreationResponseData tokenCreationResponseData,
                               ReceiptData receiptData,
                               EodReplyData eodReplyData) {
        this.apiHookGeneratedId = apiHookGeneratedId;
        this.offlineMessage = offlineMessage;
        this.safData = safData;
        // With no null check, posStored is null whenever the builder did not set it, as in all
        // three factory responses.
        this.posStored = posStored;
        this.decision = decision;
        this.invalidFields = invalidFields;
        this.merchantReferenceCode = merchantReferenceCode;
        this.missingFields = missingFields;
        this.reasonCode = reasonCode;
        this.requestId = requestId;
        this.authResponseData = authResponseData;
        this.captureResponseData = captureResponseData;
        this.creditResponseData = creditResponseData;
        this.dccResponseData = dccResponseData;
        this.voidResponseData = voidResponseData;
        this.followupReplyData = followupReplyData;
        this.networkData = networkData;
        this.tokenInformation = tokenInformation;
        this.tokenCreationResponseData = tokenCreationResponseData;
        this.receiptData = receiptData;
        this.eodReplyData = eodReplyData;
    }

}

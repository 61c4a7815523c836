package com.valrefen.network.freeway;

/**
 * Describes the outcome of trying to void a transaction: whether it was voidable, whether a FASTA reversal
 * was initiated, the void response if there was one, and the {@link VoidResponseType}.
 */
public class VoidRequestHelperResponse {
    private final boolean isVoidable;
    private final boolean wasFastaReversal;
    private final TransactionResponse voidResponse;
    private final VoidResponseType type;

    /**
     * A reversal always counts as voidable, carries no void response, and takes its type from the
     * caller.
     */
    public static VoidRequestHelperResponse reversal(VoidResponseType type) {
        return new VoidRequestHelperResponse(true, true,null, type);
    }

    /**
     * Voidability follows the given flag; the type is always NONE and there is no response.
     */
    public static VoidRequestHelperResponse none(boolean isVsa) {
        return new VoidRequestHelperResponse(isVsa, false, null, VoidResponseType.NONE);
    }

    public static VoidRequestHelperResponse pending() {
        return new VoidRequestHelperResponse(true,false, null, VoidResponseType.PENDING);
    }

    /**
     * Type is NONE when there is no response or no request ID; otherwise a SAF-style request ID
     * marks it OFFLINE and anything else ONLINE.
     */
    public static VoidRequestHelperResponse voided(TransactionResponse voidResponse) {
        VoidResponseType type = VoidResponseType.NONE;

        if(voidResponse != null && voidResponse.requestId() != null) {
            if (OfflineUtils.isSafRequestId(voidResponse.requestId())) {
                type = VoidResponseType.OFFLINE;
            } else {
                type = VoidResponseType.ONLINE;
            }
        }

        // Always reported as voidable, even when the response is null and the type stays NONE.
        return new VoidRequestHelperResponse(true, false, voidResponse, type);
    }

    private VoidRequestHelperResponse(boolean isVoidable, boolean wasFastaReversal, TransactionResponse voidResponse, VoidResponseType type) {
        this.isVoidable = isVoidable;
        this.wasFastaReversal = wasFastaReversal;
        this.voidResponse = voidResponse;
        this.type = type;
    }

    /**
     * @return Whether or not the transaction is voidable.
     */
    public boolean isVoidable() {
        return isVoidable;
    }

    /**
     * @return If a transaction was voided, the {@link TransactionResponse} object associated with the voiding
     * transaction; otherwise null.
     */
    public TransactionResponse getVoidResponse() {
        return voidResponse;
    }

    /**
     * @return The {@link VoidResponseType} applicable to this void request.
     */
    public VoidResponseType getType() {
        return type;
    }

    /**
     * @return Whether or not a reversal was initiated as a result of the voiding process
     */
    public boolean wasFastaReversal() {
        return wasFastaReversal;
    }
}

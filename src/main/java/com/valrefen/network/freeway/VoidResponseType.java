package com.valrefen.network.freeway;

/**
 * Tells you what occurred when a transaction was voided. See the
 * {@link VoidRequestHelperResponse} javadoc for details on a given void result.
 */
public enum VoidResponseType {
    /**
     * ONLINE and OFFLINE are set only by VoidRequestHelperResponse.voided, from the void
     * response's request ID.
     */
    ONLINE,
    OFFLINE,
    PENDING,
    NONE
}

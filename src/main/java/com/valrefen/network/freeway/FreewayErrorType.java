/*
 * Network attempt outcomes; only TIMEOUT needs a reversal, and isFailure matches FAILURE's exact
 * name.
 */
package com.valrefen.network.freeway;

public enum FreewayErrorType {

	DID_NOT_ATTEMPT,
	UNKNOWN_HOST,
	TIMEOUT,
	FAILURE;

	public static boolean isFailure(String errorType) {
		return FAILURE.name().equals(errorType);
	}

	public boolean requiresReversal() {
		return this.equals(TIMEOUT);
	}
}

package com.valrefen.network.freeway.models;

/** Service request data block that tells whether the service should run. */
public interface IServiceRequest {
	/**
	 * When false, the service block is expected to be skipped rather than run.
	 */
	boolean shouldRun();
}

package com.valrefen.poilib;

/**
 * Optional parameters.
 * Used to change contactless transaction behaviour
 *
 */
public enum ContactlessPriorityFlag {

		/**
		 * Default contactless priority, does not change app selection sequence
		 */
		DEFAULT,

    /**
     * Sets app selection sequence to debit, credit, others
     */
		PREFER_DEBIT,

    /**
     * Sets app selection sequence to credit, debit, others
     */
		PREFER_CREDIT
}

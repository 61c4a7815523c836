/*
 * Holds the three fields of a ccFollowupReply block as an immutable value read by Simple XML, with
 * fluent getters and value-based equals and hashCode over all three fields.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Freeway XML example:
 * <ccFollowupReply>
 * 	   <reasonCode>500</reasonCode>
 * 	   <processorResponseCode>VXN41605PXN41605202P</processorResponseCode>
 * 	   <processorResponseMessage>Forced Transaction Declined (103):Partial Authorization Not Allowed</processorResponseMessage>
 * </ccFollowupReply>
 */
@Root(name = "ccFollowupReply", strict = false)
@Getter
@EqualsAndHashCode
@Accessors(fluent = true)
@Builder
public final class FollowupReplyData {
	private FollowupReplyData() {
		reasonCode = null;
		processorResponseCode = null;
		processorResponseMessage = null;
	}
	
	/**
	 * Simple XML fills the final fields through this constructor by matching each parameter to the
	 * element of the same name, and the builder also calls it.
	 */
	private FollowupReplyData(
			@Element(name = "reasonCode") final Integer reasonCode,
			@Element(name = "processorResponseCode") final String processorResponseCode,
			@Element(name = "processorResponseMessage") final String processorResponseMessage) {
		this.reasonCode = reasonCode;
		this.processorResponseCode = processorResponseCode;
		this.processorResponseMessage = processorResponseMessage;
	}

	/**
	 * The boxed Integer lets a reply without reasonCode stay null instead of reading as zero.
	 */
	@Element(name = "reasonCode", required = false)
	private final Integer reasonCode;
	@Element(name = "processorResponseCode", required = false)
	private final String processorResponseCode;
	@Element(name = "processorResponseMessage", required = false)
	private final String processorResponseMessage;
}

/*
 * Represents the ccFollowupService request element, whose run attribute is always written as true
 * because both constructors force that value.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import lombok.Builder;

/**
 * Freeway XML Example
 * 
 * <ccFollowupService run="true"/>
 */

@Root(name = "ccFollowupService", strict = false)
public final class FollowupRequestData implements IServiceRequest {
	public static FollowupRequestData basic() {
		return BASIC;
	}
	
	/**
	 * Built once through the builder, which takes no arguments, so basic() hands out one shared
	 * instance.
	 */
	private static final FollowupRequestData BASIC = builder().build();
	
	@Attribute(name = "run")
	private final boolean run;

	// The deserialized value is ignored; the service always runs.
	private FollowupRequestData(@Attribute(name = "run") boolean run) {
		this.run = true;
	}

	@Builder
	public FollowupRequestData() {
		this.run = true;
	}

	@Override
	public boolean shouldRun() {
		return run;
	}
}

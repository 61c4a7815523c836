/*
 * Describes a tokenCreateService request element whose run attribute is always true, with a
 * required token type and two optional YesNoParam settings. Every construction path ends in the
 * four-argument constructor, which rejects a null or empty type with IllegalArgumentException, so
 * every constructed instance has a type. The builder checks the type again as soon as it is set,
 * and toBuilder() copies the three element values so that a changed copy can be made.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "tokenCreateService", strict = false)
public final class TokenCreationRequestData implements IServiceRequest {

	public static TokenCreationRequestDataBuilder builder() {
		return new TokenCreationRequestDataBuilder();
	}

	/**
	 * The run flag is not copied because every constructor sets it to true. type() revalidates the
	 * value, which cannot fail here because this object's type already passed the same check.
	 */
	public TokenCreationRequestDataBuilder toBuilder() {
		return new TokenCreationRequestDataBuilder().type(
				this.type
		).disableVerification(
				this.disableVerification
		).dynExp(
				this.dynExp);
	}

	@Attribute(name = "run")
	private final boolean run;
	@Element(required = false)
	final String type;
	@Element(required = false)
	final YesNoParam disableVerification;
	@Element(required = false)
	final YesNoParam dynExp;

	private TokenCreationRequestData() {
		this(null, null, null);
	}

	/**
	 * The annotated parameters let the XML library build the object through this constructor,
	 * which passes run as true.
	 */
	private TokenCreationRequestData(
			@Element(name = "type") final String type,
			@Element(name = "disableVerification") final YesNoParam disableVerification,
			@Element(name = "dynExp") final YesNoParam dynExp) {
		this(true, type, disableVerification, dynExp);
	}

	private TokenCreationRequestData(
			@Attribute(name = "run") final boolean run,
			@Element(name = "type") final String type,
			@Element(name = "disableVerification") final YesNoParam disableVerification,
			@Element(name = "dynExp") final YesNoParam dynExp) {
		// the service is always requested to run, whatever the parsed attribute says
		this.run = true;
		// For example, a type of "" or null throws here, so builder().dynExp(x).build() without a
		// type() call fails instead of producing an object.
		if (type == null || type.isEmpty()) {
			throw new IllegalArgumentException("Token cannot be null or empty");
		}
		this.type = type;
		this.disableVerification = disableVerification;
		this.dynExp = dynExp;
	}

	public String type() {
		return this.type;
	}

	public YesNoParam disableVerification() {
		return this.disableVerification;
	}

	public YesNoParam dynExp() {
		return this.dynExp;
	}

	@Override
	public boolean shouldRun() {
		return true;
	}

	public static class TokenCreationRequestDataBuilder {
		private YesNoParam disableVerification;

		private YesNoParam dynExp;

		private String type;

		public TokenCreationRequestDataBuilder type(String type) {
			// Checked at once, so a bad value fails at the setter call rather than later in
			// build().
			if (type == null || type.isEmpty()) {
				throw new IllegalArgumentException("Token cannot be null or empty");
			}
			this.type = type;
			return this;
		}

		TokenCreationRequestDataBuilder() {
		}

		public TokenCreationRequestDataBuilder disableVerification(YesNoParam disableVerification) {
			this.disableVerification = disableVerification;
			return this;
		}

		public TokenCreationRequestDataBuilder dynExp(YesNoParam dynExp) {
			this.dynExp = dynExp;
			return this;
		}

		public TokenCreationRequestData build() {
			return new TokenCreationRequestData(this.type, this.disableVerification, this.dynExp);
		}

		public String toString() {
			return "TokenCreationRequestData.TokenCreationRequestDataBuilder(type=" + this.type + ", disableVerification=" + this.disableVerification + ", dynExp=" + this.dynExp + ")";
		}
	}
}

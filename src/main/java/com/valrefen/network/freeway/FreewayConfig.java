/*
 * Holds an immutable set of settings for the Freeway service connection, read from XML through the
 * Simple XML library or assembled in code with the nested builder. Every field is final and set
 * once in the private constructor, which both the deserializer and build() call. builder() starts
 * from all-null values, while toBuilder() copies every current value into a fresh builder so a
 * changed copy can be built without touching the original. Getters return the stored values as
 * they are, so any element left out of the XML or never set on the builder comes back as null.
 */
package com.valrefen.network.freeway;

import java.net.URL;

import org.simpleframework.xml.Element;

public class FreewayConfig {

	/**
	 * Each field is marked as not required, so an XML document may omit any element; a missing
	 * element leaves the matching value null.
	 */
	@Element(required = false) final String esKey;
	@Element(required = false) final String clientAppUser;
	/**
	 * Deprecated fields are still read, copied by toBuilder() and passed through build(), so round
	 * trips keep their values.
	 */
	@Element(required = false) @Deprecated final String clientAppVersion;
	@Element(required = false) @Deprecated final String clientAppName;
	@Element(required = false) final String clientSellingSystemVersion;
	@Element(required = false) final String clientSellingSystem;
	@Element(required = false) final String clientSellingMiddlewareVersion;
	@Element(required = false) final String clientSellingMiddleware;
	@Element(required = false) final String environment;
	@Element(required = false) final String language;
	@Element(required = false) @Deprecated final String deviceManagementPortalUrl;
	/**
	 * The only setting not held as a string; its XML text is converted to a URL when the document
	 * is read.
	 */
	@Element(required = false) final URL freewayServiceUrl;
	@Element(required = false) final String storeID;
	@Element(required = false) final String terminalID;

	/**
	 * The parameter annotations repeat the field element names one for one, which lets the Simple
	 * XML deserializer bind each element to its constructor parameter even though the fields are
	 * final and the constructor is private. The parameter order must match the argument order in
	 * build(), since many adjacent parameters share the String type and a swap would still
	 * compile.
	 */
	private FreewayConfig(
			@Element(name = "esKey") String esKey,
			@Element(name = "clientAppUser") String clientAppUser,
			@Element(name = "clientAppVersion") String clientAppVersion,
			@Element(name = "clientAppName") String clientAppName,
			@Element(name = "clientSellingSystemVersion") String clientSellingSystemVersion,
			@Element(name = "clientSellingSystem") String clientSellingSystem,
			@Element(name = "clientSellingMiddlewareVersion") String clientSellingMiddlewareVersion,
			@Element(name = "clientSellingMiddleware") String clientSellingMiddleware,
			@Element(name = "environment") String environment,
			@Element(name = "language") String language,
			@Element(name = "deviceManagementPortalUrl") String deviceManagementPortalUrl,
			@Element(name = "freewayServiceUrl") URL freewayServiceUrl,
			@Element(name= "storeID") String storeID,
			@Element(name = "terminalID") String terminalID
	) {
		this.esKey = esKey;
		this.clientAppUser = clientAppUser;
		this.clientAppVersion = clientAppVersion;
		this.clientAppName = clientAppName;
		this.clientSellingSystemVersion = clientSellingSystemVersion;
		this.clientSellingSystem = clientSellingSystem;
		this.clientSellingMiddlewareVersion = clientSellingMiddlewareVersion;
		this.clientSellingMiddleware = clientSellingMiddleware;
		this.environment = environment;
		this.language = language;
		this.deviceManagementPortalUrl = deviceManagementPortalUrl;
		this.freewayServiceUrl = freewayServiceUrl;
		this.storeID = storeID;
		this.terminalID = terminalID;
	}

	/**
	 * Returns a builder with every value null; callers set only what they need before build().
	 */
	public static FreewayConfigBuilder builder() {
		return new FreewayConfigBuilder();
	}

	/**
	 * Copies all fourteen values, deprecated ones included, into a new builder; later setter calls
	 * change only that builder, never this instance.
	 */
	public FreewayConfigBuilder toBuilder() {
		return new FreewayConfigBuilder()
				.esKey(this.esKey)
				.clientAppUser(this.clientAppUser)
				.clientAppVersion(this.clientAppVersion)
				.clientAppName(this.clientAppName)
				.clientSellingSystemVersion(this.clientSellingSystemVersion)
				.clientSellingSystem(this.clientSellingSystem)
				.clientSellingMiddlewareVersion(this.clientSellingMiddlewareVersion)
				.clientSellingMiddleware(this.clientSellingMiddleware)
				.environment(this.environment)
				.language(this.language)
				.deviceManagementPortalUrl(this.deviceManagementPortalUrl)
				.freewayServiceUrl(this.freewayServiceUrl)
				.storeID(this.storeID)
				.terminalID(this.terminalID);
	}

	public String esKey() {
		return this.esKey;
	}

	public String clientAppUser() {
		return this.clientAppUser;
	}

	/**
	 * Deprecated getters still return whatever was read or built; nothing blanks these values out.
	 */
	@Deprecated
	public String clientAppVersion() {
		return this.clientAppVersion;
	}

	@Deprecated
	public String clientAppName() {
		return this.clientAppName;
	}

	public String clientSellingSystemVersion() {
		return this.clientSellingSystemVersion;
	}

	public String clientSellingSystem() {
		return this.clientSellingSystem;
	}

	public String clientSellingMiddlewareVersion() {
		return this.clientSellingMiddlewareVersion;
	}

	public String clientSellingMiddleware() {
		return this.clientSellingMiddleware;
	}

	public String environment() {
		return this.environment;
	}

	public String language() {
		return this.language;
	}

	@Deprecated
	public String deviceManagementPortalUrl() {
		return this.deviceManagementPortalUrl;
	}

	public URL freewayServiceUrl() {
		return this.freewayServiceUrl;
	}

	public String storeID() {
		return this.storeID;
	}

	public String terminalID() {
		return this.terminalID;
	}

	/**
	 * Mutable, chainable collector of the same fourteen values; each setter overwrites the
	 * previous value, so the last call wins, and returns this for chaining. It does no validation,
	 * so null or empty values pass straight into the built config.
	 */
	public static class FreewayConfigBuilder {
		private String esKey;
		private String clientAppUser;
		private String clientAppVersion;
		private String clientAppName;
		private String clientSellingSystemVersion;
		private String clientSellingSystem;
		private String clientSellingMiddlewareVersion;
		private String clientSellingMiddleware;
		private String environment;
		private String language;
		private String deviceManagementPortalUrl;
		private URL freewayServiceUrl;
		private String storeID;
		private String terminalID;

		/**
		 * Package-private, so code outside this package gets a builder only through builder() or
		 * toBuilder().
		 */
		FreewayConfigBuilder() {
		}

		public FreewayConfigBuilder esKey(String esKey) {
			this.esKey = esKey;
			return this;
		}

		public FreewayConfigBuilder clientAppUser(String clientAppUser) {
			this.clientAppUser = clientAppUser;
			return this;
		}

		@Deprecated
		public FreewayConfigBuilder clientAppVersion(String clientAppVersion) {
			this.clientAppVersion = clientAppVersion;
			return this;
		}

		@Deprecated
		public FreewayConfigBuilder clientAppName(String clientAppName) {
			this.clientAppName = clientAppName;
			return this;
		}

		public FreewayConfigBuilder clientSellingSystemVersion(String clientSellingSystemVersion) {
			this.clientSellingSystemVersion = clientSellingSystemVersion;
			return this;
		}

		public FreewayConfigBuilder clientSellingSystem(String clientSellingSystem) {
			this.clientSellingSystem = clientSellingSystem;
			return this;
		}

		public FreewayConfigBuilder clientSellingMiddlewareVersion(String clientSellingMiddlewareVersion) {
			this.clientSellingMiddlewareVersion = clientSellingMiddlewareVersion;
			return this;
		}

		public FreewayConfigBuilder clientSellingMiddleware(String clientSellingMiddleware) {
			this.clientSellingMiddleware = clientSellingMiddleware;
			return this;
		}

		public FreewayConfigBuilder environment(String environment) {
			this.environment = environment;
			return this;
		}

		public FreewayConfigBuilder language(String language) {
			this.language = language;
			return this;
		}

		@Deprecated
		public FreewayConfigBuilder deviceManagementPortalUrl(String deviceManagementPortalUrl) {
			this.deviceManagementPortalUrl = deviceManagementPortalUrl;
			return this;
		}

		public FreewayConfigBuilder freewayServiceUrl(URL freewayServiceUrl) {
			this.freewayServiceUrl = freewayServiceUrl;
			return this;
		}

		public FreewayConfigBuilder storeID(String storeID) {
			this.storeID = storeID;
			return this;
		}

		public FreewayConfigBuilder terminalID(String terminalID) {
			this.terminalID = terminalID;
			return this;
		}

		/**
		 * Creates a new config from the current values on each call, so one builder can produce
		 * several independent configs, and later setter calls do not affect configs already built.
		 */
		public FreewayConfig build() {
			return new FreewayConfig(esKey,
					clientAppUser,
					clientAppVersion,
					clientAppName,
					clientSellingSystemVersion,
					clientSellingSystem,
					clientSellingMiddlewareVersion,
					clientSellingMiddleware,
					environment,
					language,
					deviceManagementPortalUrl,
					freewayServiceUrl,
					storeID,
					terminalID);
		}

		@Override
		public String toString() {
			// Lists every value in field order; an unset value prints as the text null through
			// string concatenation.
			return "FreewayConfig.FreewayConfigBuilder(esKey=" + this.esKey + ", clientAppUser=" + this.clientAppUser + ", clientAppVersion=" + this.clientAppVersion + ", clientAppName=" + this.clientAppName + ", clientSellingSystemVersion=" + this.clientSellingSystemVersion + ", clientSellingSystem=" + this.clientSellingSystem + ", clientSellingMiddlewareVersion=" + this.clientSellingMiddlewareVersion + ", clientSellingMiddleware=" + this.clientSellingMiddleware + ", environment=" + this.environment + ", language=" + this.language + ", deviceManagementPortalUrl=" + this.deviceManagementPortalUrl + ", freewayServiceUrl=" + this.freewayServiceUrl + ", storeID=" + this.storeID + ", terminalID=" + this.terminalID + ")";
		}
	}
}

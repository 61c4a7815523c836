/*
 * Holds descriptive data about the client that sends a transaction request and maps it to and from
 * a clientMetadata XML element through Simple XML annotations. Every one of the fourteen fields is
 * an optional element, so an instance may be written or read with any subset of them filled in.
 * Instances come from the deserializer through the no-argument constructor, from the
 * fourteen-argument constructor, or from the nested builder, whose build passes its collected
 * values to that constructor in one fixed order. The public fields can also be assigned directly,
 * and the accessor methods return the stored fields unchanged.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Non-strict mode lets reading skip XML elements that have no matching field here instead of
 * failing, and the root element is named clientMetadata with a lowercase d, unlike the class name.
 */
@Root(name = "clientMetadata",strict = false)
/***
 *
 *
    This component contains data about the client sending the transaction request.
    <clientMetadata>
       <applicationName>String</applicationName>
       <applicationVersion>String</applicationVersion>
       <workstationId>String</workstationId>
       <applicationUser>String</applicationUser>
       <environment>String</environment>
       <library>String</library>
       <libraryVersion>String</libraryVersion>
       <securityLibrary>String</securityLibrary>
       <securityLibraryVersion>String</securityLibraryVersion>
       <poiDeviceIdentifier>String</poiDeviceIdentifier>
       <sellingSystemName>String</sellingSystemName>
       <sellingSystemVersion>String</sellingSystemVersion>
       <sellingSystemMiddlewareName>String</sellingSystemMiddlewareName>
       <sellingSystemMiddlewareVersion>String</sellingSystemMiddlewareVersion>
    </clientMetadata>
 */
public class ClientMetaData
{
    /**
     * Because required is false, a missing applicationName element leaves the field null on read
     * and a null value is left out when writing; with no name given, the element name is the field
     * name.
     */
    @Element(required = false)
    public String applicationName;
    @Element(required = false)
    public String applicationVersion;
    /**
     * Private, but still mapped because Simple handles annotated fields whatever their visibility;
     * outside code reaches the value only through workstationId() or the constructors.
     */
    @Element(required = false)
    private String workstationId;

    /**
     * The accessors below return the stored field directly, so each yields null when its element
     * was absent from the XML or its value was never set.
     */
    public String applicationName() {
        return applicationName;
    }

    public String applicationVersion() {
        return applicationVersion;
    }

    public String workstationId() {
        return workstationId;
    }

    public String applicationUser() {
        return applicationUser;
    }

    public String environment() {
        return environment;
    }

    public String library() {
        return library;
    }

    public String libraryVersion() {
        return libraryVersion;
    }

    public String securityLibrary() {
        return securityLibrary;
    }

    public String securityLibraryVersion() {
        return securityLibraryVersion;
    }

    public String poiDeviceIdentifier() {
        return poiDeviceIdentifier;
    }

    public String sellingSystemName() {
        return sellingSystemName;
    }

    public String sellingSystemVersion() {
        return sellingSystemVersion;
    }

    public String sellingSystemMiddlewareName() {
        return sellingSystemMiddlewareName;
    }

    public String sellingSystemMiddlewareVersion() {
        return sellingSystemMiddlewareVersion;
    }

    /**
     * The remaining mapped fields follow the same optional-element rule; they are declared after
     * the accessors but belong to the same element set as the three fields above.
     */
    @Element(required = false)
    public String applicationUser;
    @Element(required = false)
    public String environment;
    @Element(required = false)
    public String library;
    @Element(required = false)
    public String libraryVersion;
    /**
     * Like workstationId, this and securityLibraryVersion are private, so outside code can read
     * them only through their accessors and set them only through a constructor or the builder.
     */
    @Element(required = false)
    private String securityLibrary;
    @Element(required = false)
    private String securityLibraryVersion;
    @Element(required = false)
    public String poiDeviceIdentifier;
    @Element(required = false)
    public String sellingSystemName;
    @Element(required = false)
    public String sellingSystemVersion;
    @Element(required = false)
    public String sellingSystemMiddlewareName;
    @Element(required = false)
    public String sellingSystemMiddlewareVersion;

    /**
     * Returns a fresh builder on each call, so values set on one builder never carry over into
     * another.
     */
    public static ClientMetaDataBuilder builder() {
        return new ClientMetaDataBuilder();
    }

    /**
     * Takes all fourteen values positionally in the same order build() passes them; since every
     * parameter is a String, swapping two arguments still compiles, so keep this order in step
     * with build().
     */
    public ClientMetaData(String applicationName, String applicationVersion, String workstationId, String applicationUser, String environment, String library, String libraryVersion, String securityLibrary, String securityLibraryVersion, String poiDeviceIdentifier, String sellingSystemName, String sellingSystemVersion, String sellingSystemMiddlewareName, String sellingSystemMiddlewareVersion) {
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.workstationId = workstationId;
        this.applicationUser = applicationUser;
        this.environment = environment;
        this.library = library;
        this.libraryVersion = libraryVersion;
        this.securityLibrary = securityLibrary;
        this.securityLibraryVersion = securityLibraryVersion;
        this.poiDeviceIdentifier = poiDeviceIdentifier;
        this.sellingSystemName = sellingSystemName;
        this.sellingSystemVersion = sellingSystemVersion;
        this.sellingSystemMiddlewareName = sellingSystemMiddlewareName;
        this.sellingSystemMiddlewareVersion = sellingSystemMiddlewareVersion;
    }
    /**
     * Leaves every field null, giving the XML reader an empty instance to fill from the parsed
     * elements.
     */
    public ClientMetaData(){}

    /**
     * Collects values one setter at a time and hands them all to the fourteen-argument constructor
     * in build().
     */
    public static class ClientMetaDataBuilder {
        private String applicationName;
        private String applicationVersion;
        private String workstationId;
        private String applicationUser;
        private String environment;
        private String library;
        private String libraryVersion;
        private String securityLibrary;
        private String securityLibraryVersion;
        private String poiDeviceIdentifier;
        private String sellingSystemName;
        private String sellingSystemVersion;
        private String sellingSystemMiddlewareName;
        private String sellingSystemMiddlewareVersion;

        /**
         * Package-private, so code outside this package obtains a builder through
         * ClientMetaData.builder().
         */
        ClientMetaDataBuilder() {
        }


        /**
         * Each setter stores its value without checking it and returns this builder so calls can
         * be chained; calling the same setter twice keeps the last value.
         */
        public ClientMetaDataBuilder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public ClientMetaDataBuilder applicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public ClientMetaDataBuilder workstationId(String workstationId) {
            this.workstationId = workstationId;
            return this;
        }

        public ClientMetaDataBuilder applicationUser(String applicationUser) {
            this.applicationUser = applicationUser;
            return this;
        }

        public ClientMetaDataBuilder environment(String environment) {
            this.environment = environment;
            return this;
        }

        public ClientMetaDataBuilder library(String library) {
            this.library = library;
            return this;
        }

        public ClientMetaDataBuilder libraryVersion(String libraryVersion) {
            this.libraryVersion = libraryVersion;
            return this;
        }

        public ClientMetaDataBuilder securityLibrary(String securityLibrary) {
            this.securityLibrary = securityLibrary;
            return this;
        }

        public ClientMetaDataBuilder securityLibraryVersion(String securityLibraryVersion) {
            this.securityLibraryVersion = securityLibraryVersion;
            return this;
        }

        public ClientMetaDataBuilder poiDeviceIdentifier(String poiDeviceIdentifier) {
            this.poiDeviceIdentifier = poiDeviceIdentifier;
            return this;
        }

        public ClientMetaDataBuilder sellingSystemName(String sellingSystemName) {
            this.sellingSystemName = sellingSystemName;
            return this;
        }

        public ClientMetaDataBuilder sellingSystemVersion(String sellingSystemVersion) {
            this.sellingSystemVersion = sellingSystemVersion;
            return this;
        }

        public ClientMetaDataBuilder sellingSystemMiddlewareName(String sellingSystemMiddlewareName) {
            this.sellingSystemMiddlewareName = sellingSystemMiddlewareName;
            return this;
        }

        public ClientMetaDataBuilder sellingSystemMiddlewareVersion(String sellingSystemMiddlewareVersion) {
            this.sellingSystemMiddlewareVersion = sellingSystemMiddlewareVersion;
            return this;
        }

        /**
         * Any value never set is passed as null, which the optional elements then leave out of the
         * written XML; the builder keeps its values, so calling build again yields a second,
         * separate instance with the same data.
         */
        public ClientMetaData build() {
            return new ClientMetaData(applicationName, applicationVersion, workstationId, applicationUser, environment, library, libraryVersion, securityLibrary, securityLibraryVersion, poiDeviceIdentifier, sellingSystemName, sellingSystemVersion, sellingSystemMiddlewareName, sellingSystemMiddlewareVersion);
        }

        /**
         * Lists every collected value by name, printing null for those not set, which shows
         * exactly what build() would pass on.
         */
        public String toString() {
            return "ClientMetaData.ClientMetaDataBuilder(applicationName=" + this.applicationName + ", applicationVersion=" + this.applicationVersion + ", workstationId=" + this.workstationId + ", applicationUser=" + this.applicationUser + ", environment=" + this.environment + ", library=" + this.library + ", libraryVersion=" + this.libraryVersion + ", securityLibrary=" + this.securityLibrary + ", securityLibraryVersion=" + this.securityLibraryVersion + ", poiDeviceIdentifier=" + this.poiDeviceIdentifier + ", sellingSystemName=" + this.sellingSystemName + ", sellingSystemVersion=" + this.sellingSystemVersion + ", sellingSystemMiddlewareName=" + this.sellingSystemMiddlewareName + ", sellingSystemMiddlewareVersion=" + this.sellingSystemMiddlewareVersion + ")";
        }
    }
}

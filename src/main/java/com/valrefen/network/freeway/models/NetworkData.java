package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.experimental.Tolerate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Class that holds driver network-related information.
 */
@Root(strict = false)
@EqualsAndHashCode
@Builder(toBuilder = true, builderClassName = "NetworkDataBuilder")
public final class NetworkData {

    /**
     * Current network name or a driver.
     */
    @Element(required = false)
    final String network;

    /**
     * MAC.
     */
    @Element(required = false)
    final String mac;

    /**
     * MAC key.
     */
    @Element(required = false)
    final SecretString macKey;

    /**
     * PIN key.
     */
    @Element(required = false)
    final SecretString pinKey;

    /**
     * Field key.
     */
    @Element(required = false)
    final SecretString fieldKey;

    /**
     * Host control data string.
     */
    @Element(required = false)
    final SecretString hostControlData;

    /**
     * POS sequence number.
     */
    @Element(required = false)
    final String posSeqNum;

    /**
     * Constructor to use with simple-xml.
     */
    @SuppressWarnings("unused")
    private NetworkData() {
        // Every field is final, so the no-arg constructor must assign each one; null matches an
        // element that is absent, since all elements are optional.
        this.network = null;
        this.mac = null;
        this.macKey = null;
        this.pinKey = null;
        this.fieldKey = null;
        this.hostControlData = null;
        this.posSeqNum = null;
    }

    /**
     * A constructor that basically does the same as the default one, but allows simple-xml to restore all
     * the fields and mark them as required.
     * @param network Current network name or a driver.
     * @param mac MAC.
     * @param macKey MAC key.
     * @param pinKey PIN key.
     * @param fieldKey Field key.
     * @param hostControlData Host control data string.
     * @param posSeqNum POS sequence number.
     */
    private NetworkData(@Element(name = "network") final String network,
                        @Element(name = "mac") final String mac,
                        @Element(name = "macKey") final SecretString macKey,
                        @Element(name = "pinKey") final SecretString pinKey,
                        @Element(name = "fieldKey") final SecretString fieldKey,
                        @Element(name = "hostControlData") final SecretString hostControlData,
                        @Element(name = "posSeqNum") final String posSeqNum) {
        // Each parameter's element name must match the field's element name, or simple-xml cannot
        // pair the field with this constructor when reading.
        this.network = network;
        this.mac = mac;
        this.macKey = macKey;
        this.pinKey = pinKey;
        this.fieldKey = fieldKey;
        this.hostControlData = hostControlData;
        this.posSeqNum = posSeqNum;
    }

    /**
     * Accessors use the field name without a "get" prefix, and each may return null because every
     * element is optional.
     */
    public String network() {
        return network;
    }

    public String mac() {
        return mac;
    }

    /**
     * The key fields are kept as SecretString rather than String.
     */
    public SecretString macKey() {
        return macKey;
    }

    public SecretString pinKey() {
        return pinKey;
    }

    public SecretString fieldKey() {
        return fieldKey;
    }

    public SecretString hostControlData() {
        return hostControlData;
    }

    public String posSeqNum() {
        return posSeqNum;
    }

    /**
     * Builder with additional setters that wrap plain values into {@link SecretString}.
     */
    public static class NetworkDataBuilder {

        @Tolerate
        public NetworkDataBuilder macKey(final String macKey) {
            this.macKey = new SecretString(macKey);
            return this;
        }

        /**
         * A String argument binds to the String overload because it is the more specific type; any
         * other CharSequence lands here.
         */
        @Tolerate
        public NetworkDataBuilder macKey(final CharSequence macKey) {
            this.macKey = new SecretString(macKey);
            return this;
        }

        /**
         * Same overload pattern as macKey: the plain value is wrapped into a new SecretString on
         * each call.
         */
        @Tolerate
        public NetworkDataBuilder pinKey(final String pinKey) {
            this.pinKey = new SecretString(pinKey);
            return this;
        }

        @Tolerate
        public NetworkDataBuilder pinKey(final CharSequence pinKey) {
            this.pinKey = new SecretString(pinKey);
            return this;
        }

        @Tolerate
        public NetworkDataBuilder fieldKey(final String fieldKey) {
            this.fieldKey = new SecretString(fieldKey);
            return this;
        }

        @Tolerate
        public NetworkDataBuilder fieldKey(final CharSequence fieldKey) {
            this.fieldKey = new SecretString(fieldKey);
            return this;
        }

        /**
         * Calling a setter again replaces the stored value; the last call wins before build().
         */
        @Tolerate
        public NetworkDataBuilder hostControlData(final String hostControlData) {
            this.hostControlData = new SecretString(hostControlData);
            return this;
        }

        @Tolerate
        public NetworkDataBuilder hostControlData(final CharSequence hostControlData) {
            this.hostControlData = new SecretString(hostControlData);
            return this;
        }
    }

}

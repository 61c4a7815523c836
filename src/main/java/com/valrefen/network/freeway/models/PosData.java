package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import lombok.Builder;
import lombok.experimental.Tolerate;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A class that contains all needed POS data to execute a sale transaction on Freeway.
 */
@Root(name = "pos", strict = false)
@Builder(toBuilder = true, builderClassName = "PosDataBuilder")
public final class PosData {

    /**
     * The number of the register where the transaction takes place. It is used to distinguish between
     * several POS devices that work at the same store location and have their own drivers assigned.
     */
    @Element(required = false)
    final Integer registerNumber;

    /**
     * The mode in which payment card information was provided from input device.
     */
    @Element(required = false)
    final PosEntryModeType entryMode;

    /**
     * Track 1 data.
     */
    @Element(required = false)
    final SecretString track1;

    /**
     * Track 2 data.
     */
    @Element(required = false)
    final SecretString track2;

    /**
     * Track KSN - the number of device where track data was obtained.
     */
    @Element(required = false)
    final SecretString trackKsn;

    /**
     * A magnetic card present/not present parameter.
     */
    @Element(required = false)
    final YesNoParam cardPresent;

    /**
     * ONGUARD-specific field.
     */
    @Element(required = false)
    final SecretString track1e;

    /**
     * ONGUARD-specific field.
     */
    @Element(required = false)
    final SecretString track2e;

    /**
     * ONGUARD-specific field.
     */
    @Element(required = false)
    final Integer track1len;

    /**
     * ONGUARD-specific field.
     */
    @Element(required = false)
    final Integer track2len;

    /**
     * Track extension value.
     */
    @Element(required = false)
    final SecretString tracke;

    /**
     * The encryption mode used to provide card information from the payment device.
     */
    @Element(required = false)
    final PosEncryptionMode encMode;

    /**
     * Magnetic card reader type.
     */
    @Element(required = false)
    final PosMsrType msrType;

    /**
     * Payment date parameter required by ONGUARD driver.
     */
    @Element(required = false)
    final String paymentDate;

    /**
     * Raw data obtained from chip reader for DE55.
     */
    @Element(required = false)
    final SecretString chipData;

    /**
     * Digital signature raw data.
     */
    @Element(required = false)
    final SecretString sigData;

    /**
     * Reason for not using the chip for this transaction.
     */
    @Element(required = false)
    final String fallbackReason;

    /**
     * Constructor to use with simple-xml.
     */
    @SuppressWarnings("unused")
    private PosData() {
        // Every field is final, so the no-arg constructor must assign each one; null matches an
        // element that is absent, since all elements are optional.
        this.registerNumber = null;
        this.entryMode = null;
        this.track1 = null;
        this.track2 = null;
        this.trackKsn = null;
        this.cardPresent = null;
        this.track1e = null;
        this.track2e = null;
        this.track1len = null;
        this.track2len = null;
        this.tracke = null;
        this.encMode = null;
        this.msrType = null;
        this.paymentDate = null;
        this.chipData = null;
        this.sigData = null;
        this.fallbackReason = null;
    }

    /**
     * A constructor that basically does the same as the default one, but allows simple-xml to restore all
     * the fine-grained fields and mark them as required.
     * @param registerNumber The number of the register where the transaction takes place. It is used to distinguish between
     *                       several POS devices that work at the same store location and have their own drivers assigned.
     * @param entryMode The mode in which payment card information was provided from input device.
     * @param track1 Track 1 data.
     * @param track2 Track 2 data.
     * @param trackKsn Track KSN - the number of device where track data was obtained.
     * @param cardPresent A magnetic card present/not present parameter.
     * @param track1e ONGUARD-specific field.
     * @param track2e ONGUARD-specific field.
     * @param track1len ONGUARD-specific field.
     * @param track2len ONGUARD-specific field.
     * @param tracke Track extension value.
     * @param encMode The encryption mode used to provide card information from the payment device.
     * @param msrType Magnetic card reader type.
     * @param paymentDate Payment date parameter required by ONGUARD driver.
     * @param chipData Raw data obtained from chip reader for DE55.
     * @param sigData Digital signature raw data.
     * @param fallbackReason Reason for not using the chip for this transaction.
     */
    private PosData(@Element(name = "registerNumber") final Integer registerNumber,
                    @Element(name = "entryMode") final PosEntryModeType entryMode,
                    @Element(name = "track1") final SecretString track1,
                    @Element(name = "track2") final SecretString track2,
                    @Element(name = "trackKsn") final SecretString trackKsn,
                    @Element(name = "cardPresent") final YesNoParam cardPresent,
                    @Element(name = "track1e") final SecretString track1e,
                    @Element(name = "track2e") final SecretString track2e,
                    @Element(name = "track1len") final Integer track1len,
                    @Element(name = "track2len") final Integer track2len,
                    @Element(name = "tracke") final SecretString tracke,
                    @Element(name = "encMode") final PosEncryptionMode encMode,
                    @Element(name = "msrType") final PosMsrType msrType,
                    @Element(name = "paymentDate") final String paymentDate,
                    @Element(name = "chipData") final SecretString chipData,
                    @Element(name = "sigData") final SecretString sigData,
                    @Element(name = "fallbackReason") final String fallbackReason) {
        // Each parameter's element name must match the field's element name, or simple-xml cannot
        // pair the field with this constructor when reading.
        this.registerNumber = registerNumber;
        this.entryMode = entryMode;
        this.track1 = track1;
        this.track2 = track2;
        this.trackKsn = trackKsn;
        this.cardPresent = cardPresent;
        this.track1e = track1e;
        this.track2e = track2e;
        this.track1len = track1len;
        this.track2len = track2len;
        this.tracke = tracke;
        this.encMode = encMode;
        this.msrType = msrType;
        this.paymentDate = paymentDate;
        this.chipData = chipData;
        this.sigData = sigData;
        this.fallbackReason = fallbackReason;
    }

    /**
     * Accessors use the field name without a "get" prefix, and each may return null because every
     * element is optional.
     */
    public Integer registerNumber() {
        return registerNumber;
    }

    public PosEntryModeType entryMode() {
        return entryMode;
    }

    /**
     * Track and chip values are held as SecretString, not plain String.
     */
    public SecretString track1() {
        return track1;
    }

    public SecretString track2() {
        return track2;
    }

    public SecretString trackKsn() {
        return trackKsn;
    }

    /**
     * cardPresent is typed as YesNoParam rather than boolean, so its XML form comes from that
     * type.
     */
    public YesNoParam cardPresent() {
        return cardPresent;
    }

    public SecretString track1e() {
        return track1e;
    }

    public SecretString track2e() {
        return track2e;
    }

    /**
     * track1len and track2len are stored separately from the encrypted track values; nothing here
     * checks that the two agree.
     */
    public Integer track1len() {
        return track1len;
    }

    public Integer track2len() {
        return track2len;
    }

    public SecretString tracke() {
        return tracke;
    }

    public PosEncryptionMode encMode() {
        return encMode;
    }

    public PosMsrType msrType() {
        return msrType;
    }

    public String paymentDate() {
        return paymentDate;
    }

    public SecretString chipData() {
        return chipData;
    }

    public SecretString sigData() {
        return sigData;
    }

    public String fallbackReason() {
        return fallbackReason;
    }

    /**
     * Builder with additional setters that wrap plain values into {@link SecretString}.
     */
    public static class PosDataBuilder {

        @Tolerate
        public PosDataBuilder track1(final String track1) {
            this.track1 = new SecretString(track1);
            return this;
        }

        /**
         * A String argument binds to the String overload because it is the more specific type; any
         * other CharSequence, such as a StringBuilder, lands here.
         */
        @Tolerate
        public PosDataBuilder track1(final CharSequence track1) {
            this.track1 = new SecretString(track1);
            return this;
        }

        /**
         * The same String and CharSequence pair is repeated for each SecretString field below;
         * each call wraps the value in a new SecretString.
         */
        @Tolerate
        public PosDataBuilder track2(final String track2) {
            this.track2 = new SecretString(track2);
            return this;
        }

        @Tolerate
        public PosDataBuilder track2(final CharSequence track2) {
            this.track2 = new SecretString(track2);
            return this;
        }

        /**
         * trackKsn is wrapped as a secret just like the track data.
         */
        @Tolerate
        public PosDataBuilder trackKsn(final String trackKsn) {
            this.trackKsn = new SecretString(trackKsn);
            return this;
        }

        @Tolerate
        public PosDataBuilder trackKsn(final CharSequence trackKsn) {
            this.trackKsn = new SecretString(trackKsn);
            return this;
        }

        @Tolerate
        public PosDataBuilder track1e(final String track1e) {
            this.track1e = new SecretString(track1e);
            return this;
        }

        @Tolerate
        public PosDataBuilder track1e(final CharSequence track1e) {
            this.track1e = new SecretString(track1e);
            return this;
        }

        @Tolerate
        public PosDataBuilder track2e(final String track2e) {
            this.track2e = new SecretString(track2e);
            return this;
        }

        @Tolerate
        public PosDataBuilder track2e(final CharSequence track2e) {
            this.track2e = new SecretString(track2e);
            return this;
        }

        @Tolerate
        public PosDataBuilder tracke(final String tracke) {
            this.tracke = new SecretString(tracke);
            return this;
        }

        @Tolerate
        public PosDataBuilder tracke(final CharSequence tracke) {
            this.tracke = new SecretString(tracke);
            return this;
        }

        /**
         * sigData and chipData follow the same wrapping rule; calling a setter again replaces the
         * earlier value before build().
         */
        @Tolerate
        public PosDataBuilder sigData(final String sigData) {
            this.sigData = new SecretString(sigData);
            return this;
        }

        @Tolerate
        public PosDataBuilder sigData(final CharSequence sigData) {
            this.sigData = new SecretString(sigData);
            return this;
        }

        /**
         * chipData keeps the raw chip-reader value as it was given, with no reformatting here.
         */
        @Tolerate
        public PosDataBuilder chipData(final String chipData) {
            this.chipData = new SecretString(chipData);
            return this;
        }

        @Tolerate
        public PosDataBuilder chipData(final CharSequence chipData) {
            this.chipData = new SecretString(chipData);
            return this;
        }
    }
}

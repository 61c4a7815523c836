/*
 * Holds the recipient, address, contact and shipping details of a shipTo XML element as twenty
 * optional strings. Values are stored exactly as given, with no trimming, format check or length
 * limit, and any element missing from the XML leaves its field null. Objects come either from the
 * XML library, through the no-argument constructor followed by field assignment, or from the
 * nested builder, whose build() passes every collected value positionally to the all-arguments
 * constructor. The class has no equals or hashCode, so two instances with the same values are
 * still different objects to collections.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, unrecognised child elements are skipped when reading rather than
 * rejected.
 */
@Root(name = "shipTo", strict = false)
public final class ShipToData {
    /**
     * No element name is given, so the field name becomes the XML element name, and renaming any
     * of these fields changes the tag it reads and writes.
     */
    @Element(required = false)
    private String company;
    @Element(required = false)
    private String title;
    @Element(required = false)
    private String firstName;
    @Element(required = false)
    private String middleName;
    @Element(required = false)
    private String lastName;
    @Element(required = false)
    private String suffix;
    /**
     * The four street lines are independent optional fields, and nothing here requires street1 to
     * be filled before street2, street3 or street4.
     */
    @Element(required = false)
    private String street1;
    @Element(required = false)
    private String street2;
    @Element(required = false)
    private String street3;
    @Element(required = false)
    private String street4;
    @Element(required = false)
    private String city;
    @Element(required = false)
    private String state;
    /**
     * Held as text, so leading zeros and non-digit characters are kept unchanged.
     */
    @Element(required = false)
    private String postalCode;
    @Element(required = false)
    private String country;
    @Element(required = false)
    private String phoneNumber;
    @Element(required = false)
    private String faxNumber;
    @Element(required = false)
    private String email;
    /**
     * The shipping fields are independent of the address fields, so any subset may be set.
     */
    @Element(required = false)
    private String shippingCompany;
    @Element(required = false)
    private String shippingMethod;
    @Element(required = false)
    private String trackingNumber;

    /**
     * The builder's constructor is package-private, so outside this package a builder starts here.
     */
    public static ShipToDataBuilder builder() {
        return new ShipToDataBuilder();
    }

    public String company() {
        return this.company;
    }

    public String title() {
        return this.title;
    }

    public String firstName() {
        return this.firstName;
    }

    public String middleName() {
        return this.middleName;
    }

    public String lastName() {
        return this.lastName;
    }

    public String suffix() {
        return this.suffix;
    }

    public String street1() {
        return this.street1;
    }

    public String street2() {
        return this.street2;
    }

    public String street3() {
        return this.street3;
    }

    public String street4() {
        return this.street4;
    }

    public String city() {
        return this.city;
    }

    public String state() {
        return this.state;
    }

    public String postalCode() {
        return this.postalCode;
    }

    public String country() {
        return this.country;
    }

    public String phoneNumber() {
        return this.phoneNumber;
    }

    public String faxNumber() {
        return this.faxNumber;
    }

    public String email() {
        return this.email;
    }

    public String shippingCompany() {
        return this.shippingCompany;
    }

    public String shippingMethod() {
        return this.shippingMethod;
    }

    public String trackingNumber() {
        return this.trackingNumber;
    }

    /**
     * Twenty String parameters are assigned positionally. Because they all share one type,
     * swapping two arguments still compiles and puts a value in the wrong field, so callers and
     * build() must follow this exact order.
     */
    public ShipToData(String company, String title, String firstName, String middleName, String lastName, String suffix, String street1, String street2, String street3, String street4, String city, String state, String postalCode, String country, String phoneNumber, String faxNumber, String email, String shippingCompany, String shippingMethod, String trackingNumber) {
        this.company = company;
        this.title = title;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.suffix = suffix;
        this.street1 = street1;
        this.street2 = street2;
        this.street3 = street3;
        this.street4 = street4;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
        this.country = country;
        this.phoneNumber = phoneNumber;
        this.faxNumber = faxNumber;
        this.email = email;
        this.shippingCompany = shippingCompany;
        this.shippingMethod = shippingMethod;
        this.trackingNumber = trackingNumber;
    }

    /**
     * Used by the XML library when reading: it starts from this empty object and sets each field
     * whose element is present.
     */
    public ShipToData() {
    }

    /**
     * Setters just store their argument and return this for chaining. Calling one twice keeps the
     * last value, and null or empty strings are stored like any other value.
     */
    public static class ShipToDataBuilder {
        private String company;

        private String title;

        private String firstName;

        private String middleName;

        private String lastName;

        private String suffix;

        private String street1;

        private String street2;

        private String street3;

        private String street4;

        private String city;

        private String state;

        private String postalCode;

        private String country;

        private String phoneNumber;

        private String faxNumber;

        private String email;

        private String shippingCompany;

        private String shippingMethod;

        private String trackingNumber;

        ShipToDataBuilder() {
        }

        public ShipToDataBuilder company(String company) {
            this.company = company;
            return this;
        }

        public ShipToDataBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ShipToDataBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public ShipToDataBuilder middleName(String middleName) {
            this.middleName = middleName;
            return this;
        }

        public ShipToDataBuilder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public ShipToDataBuilder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public ShipToDataBuilder street1(String street1) {
            this.street1 = street1;
            return this;
        }

        public ShipToDataBuilder street2(String street2) {
            this.street2 = street2;
            return this;
        }

        public ShipToDataBuilder street3(String street3) {
            this.street3 = street3;
            return this;
        }

        public ShipToDataBuilder street4(String street4) {
            this.street4 = street4;
            return this;
        }

        public ShipToDataBuilder city(String city) {
            this.city = city;
            return this;
        }

        public ShipToDataBuilder state(String state) {
            this.state = state;
            return this;
        }

        public ShipToDataBuilder postalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public ShipToDataBuilder country(String country) {
            this.country = country;
            return this;
        }

        public ShipToDataBuilder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public ShipToDataBuilder faxNumber(String faxNumber) {
            this.faxNumber = faxNumber;
            return this;
        }

        /**
         * Stored without any format check, so an invalid address is kept as given.
         */
        public ShipToDataBuilder email(String email) {
            this.email = email;
            return this;
        }

        public ShipToDataBuilder shippingCompany(String shippingCompany) {
            this.shippingCompany = shippingCompany;
            return this;
        }

        public ShipToDataBuilder shippingMethod(String shippingMethod) {
            this.shippingMethod = shippingMethod;
            return this;
        }

        public ShipToDataBuilder trackingNumber(String trackingNumber) {
            this.trackingNumber = trackingNumber;
            return this;
        }

        /**
         * Returns a fresh ShipToData on every call. The builder keeps its values, so it can be
         * reused to make several objects that differ in only a few fields.
         */
        public ShipToData build() {
            return new ShipToData(this.company, this.title, this.firstName, this.middleName, this.lastName, this.suffix, this.street1, this.street2, this.street3, this.street4, this.city, this.state, this.postalCode, this.country, this.phoneNumber, this.faxNumber, this.email, this.shippingCompany, this.shippingMethod, this.trackingNumber);
        }

        /**
         * Prints every field, with nulls printed as "null", while ShipToData itself prints in the
         * default Object form because it has no toString.
         */
        public String toString() {
            return "ShipToData.ShipToDataBuilder(company=" + this.company + ", title=" + this.title + ", firstName=" + this.firstName + ", middleName=" + this.middleName + ", lastName=" + this.lastName + ", suffix=" + this.suffix + ", street1=" + this.street1 + ", street2=" + this.street2 + ", street3=" + this.street3 + ", street4=" + this.street4 + ", city=" + this.city + ", state=" + this.state + ", postalCode=" + this.postalCode + ", country=" + this.country + ", phoneNumber=" + this.phoneNumber + ", faxNumber=" + this.faxNumber + ", email=" + this.email + ", shippingCompany=" + this.shippingCompany + ", shippingMethod=" + this.shippingMethod + ", trackingNumber=" + this.trackingNumber + ")";
        }
    }
}

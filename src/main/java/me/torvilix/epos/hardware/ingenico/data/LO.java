package me.torvilix.epos.hardware.ingenico.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * Jackson XML counterpart of LF. Its attributes are serialized as XML attributes and LF as the
 * element text.
 */
@JacksonXmlRootElement(localName = "LO")
public class LO {

    @JacksonXmlProperty(isAttribute = true)
    public String ID;
    @JacksonXmlProperty(isAttribute = true)
    public String ID_NAME;
    @JacksonXmlProperty(isAttribute = true)
    public String W;
    @JacksonXmlProperty(isAttribute = true)
    public String B;
    @JacksonXmlProperty(isAttribute = true)
    public String H;
    /**
     * Written as the element body rather than as a child element.
     */
    @JacksonXmlText
    public String LF;
    @JacksonXmlProperty(isAttribute = true)
    public String LEN;

    /**
     * Needs a no-argument constructor for Jackson.
     */
    public LO(){
    }
    /**
     * Gets the LEN property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLEN() {
        return LEN;
    }

    /**
     * Sets the value of the LEN property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLEN(String value) {
        this.LEN = value;
    }

    /**
     * Gets the H property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getH() {
        return H;
    }

    /**
     * Sets the value of the H property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setH(String value) {
        this.H = value;
    }

    /**
     * Gets the B property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getB() {
        return B;
    }

    /**
     * Gets the W property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getW() {
        return W;
    }

    /**
     * Sets the value of the W property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setW(String value) {
        this.W = value;
    }

    /**
     * Sets the value of the B property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setB(String value) {
        this.B = value;
    }

    /**
     * Gets the ID_NAME property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getID_NAME() {
        return ID_NAME;
    }

    /**
     * Sets the value of the ID_NAME property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setID_NAME(String value) {
        this.ID_NAME = value;
    }

    /**
     * Gets the ID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getID() {
        return ID;
    }

    /**
     * Sets the value of the ID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setID(String value) {
        this.ID = value;
    }

    /**
     * Gets the LF property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLf() {
        return LF;
    }

    /**
     * Sets the value of the LF property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLf(String value) {
        this.LF = value;
    }

}

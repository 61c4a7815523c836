package me.torvilix.epos.hardware.ingenico.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * RECEIPT element holding an STYPE attribute and repeated LF lines.
 */
@JacksonXmlRootElement(localName = "RECEIPT")
public class Receipt {

    @JacksonXmlProperty(isAttribute = true)
    public String STYPE;
    /**
     * With wrapping off, the LF elements sit directly under RECEIPT instead of inside an enclosing
     * list element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "LF")
    public LF[] lfs;

    /**
     * Gets the STYPE property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSTYPE() {
        return STYPE;
    }

    /**
     * Sets the value of the STYPE property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSTYPE(String value) {
        this.STYPE = value;
    }

    /**
     * Gets the value of the lf property.
     *
     * @return
     *     possible object is
     *     {@link LF}
     *
     */
    public LF[] getLfs() {
        return lfs;
    }

    /**
     * Sets the value of the lf property.
     *
     * @param value
     *     allowed object is
     *     {@link LF }
     *
     */
    public void setLfs(LF[] value) {
        this.lfs = value;
    }

}

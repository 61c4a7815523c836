package me.torvilix.epos.hardware.ingenico.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One receipt line, read from XML. Every attribute is optional, so getID may return null; the
 * callers check for that.
 */
@Root(name = "LF")
public class LF {

    @Attribute(name = "ID", required = false)
    public String ID;
    @Attribute(name = "ID_NAME", required = false)
    public String ID_NAME;
    @Attribute(name = "W", required = false)
    public String W;
    @Attribute(name = "B", required = false)
    public String B;
    @Attribute(name = "H", required = false)
    public String H;
    /**
     * Holds the element's text content: the printed line itself.
     */
    @Text
    public String LF;
    @Attribute(name = "LEN", required = false)
    public String LEN;
    @Attribute(name = "BC", required = false)
    public String BC;
    @Attribute(name = "OB", required = false)
    public String OB;

    /**
     * Needs a public no-argument constructor so the XML reader can create the object before
     * filling its fields.
     */
    public LF(){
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
     * Gets the OB property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOB() {
        return OB;
    }

    /**
     * Sets the value of the OB property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOB(String value) {
        this.OB = value;
    }

    /**
     * Gets the BC property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBC() {
        return BC;
    }

    /**
     * Sets the value of the BC property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBC(String value) {
        this.BC = value;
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

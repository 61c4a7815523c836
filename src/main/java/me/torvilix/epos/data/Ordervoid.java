/*
 * Describes one voided order line. ORMLite stores it in the ordervoid table, and Jackson writes it
 * as an XML LINE_ITEM element. Every field starts with a default, so a new line is complete before
 * anything is set, and the constructor stamps a time-based item index. Fields marked @JsonIgnore
 * are stored but left out of the XML.
 */
package me.torvilix.epos.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@JacksonXmlRootElement(localName = "LINE_ITEM")
@DatabaseTable(tableName = "ordervoid")
public class Ordervoid implements Serializable {
    /**
     * Primary key supplied by the caller. With id=true ORMLite does not generate it, so it must be
     * set before the row is created.
     */
    @DatabaseField(id=true)
    public Long id;

    /**
     * Stored as the orderid column, which holds only the Order's id. A line read back gets an
     * Order carrying just that id unless it is refreshed.
     */
    @DatabaseField(index = true, columnName = "orderid", foreign = true)
    public Order order;

    @DatabaseField(index = true)
    public int termID;

    @JacksonXmlProperty(localName = "ITEM_TYPE")
    @DatabaseField
    public String itemType = "PLU";

    @JacksonXmlProperty(localName = "ITEM_ID")
    @DatabaseField
    public Long itemID = 0l;

    @JacksonXmlProperty(localName = "ITEM_DESC")
    @DatabaseField
    public String name = "";

    @JacksonXmlProperty(localName = "PRICE")
    @DatabaseField
    public Double price = 0d;

    @DatabaseField
    public Double linetotal = 0d;

    @JacksonXmlProperty(localName = "QTY")
    @DatabaseField
    public double qty = 0;

    @JacksonXmlProperty(localName = "ITEM_INDEX")
    @DatabaseField
    public Long itemIndex = 0l;

    @JacksonXmlProperty(localName = "MODIFIER_LEVEL")
    @DatabaseField
    public Long modifierLevel = 0l;

    @JacksonXmlProperty(localName = "WEIGHT")
    @DatabaseField
    public double weight = 0;

    @JacksonXmlProperty(localName = "SEAT")
    @DatabaseField
    public Long seat = 1l;

    @JsonIgnore
    @DatabaseField
    public boolean isNewItem = false;

    @DatabaseField
    public boolean isPrinted = false;

    @JsonIgnore
    @DatabaseField
    public Long parent_index = -1l;

    @DatabaseField
    public Long status = 0l;

    @JsonIgnore
    @DatabaseField
    public Long department_id = 1l;

    @JsonIgnore
    @DatabaseField
    public Long majorgroup_id = -1l;

    @DatabaseField
    public Date recordTime = new Date(System.currentTimeMillis());

    @DatabaseField
    public Boolean isVoided = false;

    @DatabaseField
    public int serviceRound=1;

    @DatabaseField
    public Double vat = 0d;
    @DatabaseField
    public long discID=0;
    @DatabaseField
    public Double discAmount=0d;
    public String discName = "";
    @DatabaseField
    public String response = "";

    //用于拆单 
    @DatabaseField
    public int splitinput=0;
    @DatabaseField
    public Double splitamt = 0d;
    
    @DatabaseField
    public String callNo = "";

    /**
     * Replaces the zero default of itemIndex with the creation time in milliseconds. Two lines
     * built in the same millisecond get the same index.
     */
    public Ordervoid(){
        this.itemIndex = System.currentTimeMillis();
    }

}

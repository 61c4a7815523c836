/*
 * Jackson XML maps each instance to an ITEM element with ID, DESC and QTY values.
 */
package me.torvilix.epos.data;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "ITEM")
public class ItemQty {
	public Long ID;
	public String DESC;
	public Long QTY;
}

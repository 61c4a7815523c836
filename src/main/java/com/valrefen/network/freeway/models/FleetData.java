/*
 * Maps the fleetData XML block to and from a Java object through Simple XML, keeping every value
 * as plain text. Lombok generates fluent getters named like the fields. It also generates a
 * builder backed by the all-arguments constructor for code that composes requests. A no-argument
 * constructor lets the serializer create an empty instance and fill the fields reflectively.
 * Because the root is not strict, unknown child elements in incoming XML are skipped instead of
 * failing the read.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Freeway XML Request Message
 *     <fleetData>
 *         <userId></userId>
 *         <vehicleId></vehicleId>
 *         <vehicleTag></vehicleTag>
 *         <driverId></driverId>
 *         <odo></odo>
 *         <dlNum></dlNum>
 *         <dlState></dlState>
 *         <dlName></dlName>
 *         <poNumber></poNumber>
 *         <invoiceNum></invoiceNum>
 *         <tripNum></tripNum>
 *         <unitNum></unitNum>
 *         <trailerHours></trailerHours>
 *         <dob></dob>
 *         <zip></zip>
 *         <misc1></misc1>
 *         <misc2></misc2>
 *         <cashBack></cashBack>
 *         <jobNum></jobNum>
 *         <maintId></maintId>
 *         <dept></dept>
 *         <vin></vin>
 *         <tractorNum></tractorNum>
 *         <hubo></hubo>
 *         <trailerNum></trailerNum>
 *         <custom1></custom1>
 *         <custom2></custom2>
 *     </fleetData>
 */
@Root(name = "fleetData", strict = false)
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FleetData {
	/**
	 * Every element is optional: a missing element leaves its field null after reading, and a null
	 * field is left out of the written XML, so a builder needs to set only the values a
	 * transaction carries.
	 */
	@Element(name = "userId", required = false)
	private String userId;
	@Element(name = "vehicleId", required = false)
	private String vehicleId;
	@Element(name = "vehicleTag", required = false)
	private String vehicleTag;
	@Element(name = "driverId", required = false)
	private String driverId;
	/**
	 * Values such as odo, trailerHours and cashBack are kept as strings, so the text is sent
	 * exactly as given, with leading zeros or formatting untouched and no numeric validation here.
	 */
	@Element(name = "odo", required = false)
	private String odo;
	@Element(name = "dlNum", required = false)
	private String dlNum;
	@Element(name = "dlState", required = false)
	private String dlState;
	@Element(name = "dlName", required = false)
	private String dlName;
	@Element(name = "poNumber", required = false)
	private String poNumber;
	@Element(name = "invoiceNum", required = false)
	private String invoiceNum;
	@Element(name = "tripNum", required = false)
	private String tripNum;
	@Element(name = "unitNum", required = false)
	private String unitNum;
	@Element(name = "trailerHours", required = false)
	private String trailerHours;
	/**
	 * dob and zip are also plain text, and this class enforces no date or postal format on them.
	 */
	@Element(name = "dob", required = false)
	private String dob;
	@Element(name = "zip", required = false)
	private String zip;
	@Element(name = "misc1", required = false)
	private String misc1;
	@Element(name = "misc2", required = false)
	private String misc2;
	@Element(name = "cashBack", required = false)
	private String cashBack;
	@Element(name = "jobNum", required = false)
	private String jobNum;
	@Element(name = "maintId", required = false)
	private String maintId;
	@Element(name = "dept", required = false)
	private String dept;
	@Element(name = "vin", required = false)
	private String vin;
	@Element(name = "tractorNum", required = false)
	private String tractorNum;
	@Element(name = "hubo", required = false)
	private String hubo;
	@Element(name = "trailerNum", required = false)
	private String trailerNum;
	/**
	 * custom1 and custom2, like misc1 and misc2, carry free-form text that this class passes
	 * through unchanged.
	 */
	@Element(name = "custom1", required = false)
	private String custom1;
	@Element(name = "custom2", required = false)
	private String custom2;	
}

/*
 * Maps the hotelData XML block in the same style as the other request blocks: every element is
 * optional, unknown elements are skipped on read, getters are fluent, and a builder sits over the
 * all-arguments constructor.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 *     <hotelData>
 *         <expectedDuration/>
 *         <folioNumber/>
 *         <noShow/>
 *         <programCode/>
 *         <checkinDate/>
 *         <checkoutDate/>
 *         <extraChargeTypes/>
 *         <roomRate/>
 *         <roomRateUnit/>
 *         <roomTax/>
 *         <extraChargeTotal/>
 *         <renterName/>
 *     </hotelData>
 */

@Root(name = "hotelData", strict = false)
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HotelData {
	@Element(name = "expectedDuration", required = false)
	private String expectedDuration;
	@Element(name = "folioNumber", required = false)
	private String folioNumber;
	@Element(name = "noShow", required = false)
	private String noShow;
	@Element(name = "programCode", required = false)
	private String programCode;
	/**
	 * Check-in and checkout dates are kept as text, so their format is whatever the caller
	 * supplies, and nothing here compares or validates them.
	 */
	@Element(name = "checkinDate", required = false)
	private String checkinDate;
	@Element(name = "checkoutDate", required = false)
	private String checkoutDate;
	@Element(name = "extraChargeTypes", required = false)
	private String extraChargeTypes;
	/**
	 * The decimal fields roomRate, roomTax and extraChargeTotal are BigDecimal so that amounts
	 * keep exact precision; nothing here computes a relation between them, such as a total.
	 */
	@Element(name = "roomRate", required = false)
	private BigDecimal roomRate;
	@Element(name = "roomRateUnit", required = false)
	private String roomRateUnit;
	@Element(name = "roomTax", required = false)
	private BigDecimal roomTax;
	@Element(name = "extraChargeTotal", required = false)
	private BigDecimal extraChargeTotal;
	@Element(name = "renterName", required = false)
	private String renterName;
}

/*
 * Maps the healthcareData XML block with optional elements, fluent getters, a builder, and a
 * no-argument constructor for Simple XML.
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
 * Freeway XML Request Message
 *     <healthcareData>
 *         <totalAmount></totalAmount>
 *         <rx></rx>
 *         <vision></vision>
 *         <clinic></clinic>
 *         <dental></dental>
 *     </healthcareData>
 */

@Root(name = "healthcareData", strict = false)
@Accessors(fluent = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HealthcareData {
	/**
	 * totalAmount is parsed into a BigDecimal, so a non-numeric value makes reading fail with an
	 * exception, while the other four fields stay unparsed strings.
	 */
	@Element(name = "totalAmount", required = false)
	private BigDecimal totalAmount;
	@Element(name = "rx", required = false)
	private String rx;
	@Element(name = "vision", required = false)
	private String vision;
	@Element(name = "clinic", required = false)
	private String clinic;
	@Element(name = "dental", required = false)
	private String dental;
}

/*
 * Carries optional food and beverage subtotals read from or written to a restaurantData XML
 * element. Either value may be null, and nothing here adds them or checks their sign. The builder
 * sets them in a chain before calling the two-argument constructor.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "restaurantData", strict = false)
public class RestaurantData {
	@Element(name = "foodSubtotal", required = false)
	private BigDecimal foodSubtotal;
	@Element(name = "beverageSubtotal", required = false)
	private BigDecimal beverageSubtotal;

	public static RestaurantDataBuilder builder() {
		return new RestaurantDataBuilder();
	}

	public BigDecimal foodSubtotal() {
		return this.foodSubtotal;
	}

	public BigDecimal beverageSubtotal() {
		return this.beverageSubtotal;
	}

	public RestaurantData(BigDecimal foodSubtotal, BigDecimal beverageSubtotal) {
		this.foodSubtotal = foodSubtotal;
		this.beverageSubtotal = beverageSubtotal;
	}

	/**
	 * The XML library calls this and then sets whichever subtotal elements are present.
	 */
	public RestaurantData() {
	}

	public static class RestaurantDataBuilder {
		private BigDecimal foodSubtotal;

		private BigDecimal beverageSubtotal;

		RestaurantDataBuilder() {
		}

		public RestaurantDataBuilder foodSubtotal(BigDecimal foodSubtotal) {
			this.foodSubtotal = foodSubtotal;
			return this;
		}

		public RestaurantDataBuilder beverageSubtotal(BigDecimal beverageSubtotal) {
			this.beverageSubtotal = beverageSubtotal;
			return this;
		}

		/**
		 * Each call returns a new instance, and an unset subtotal stays null.
		 */
		public RestaurantData build() {
			return new RestaurantData(this.foodSubtotal, this.beverageSubtotal);
		}

		public String toString() {
			return "RestaurantData.RestaurantDataBuilder(foodSubtotal=" + this.foodSubtotal + ", beverageSubtotal=" + this.beverageSubtotal + ")";
		}
	}
}

package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * A data element to distinguish goods and services transactions from other
 * Transactions depending on the goods received at the moment of purchase.
 */
public enum GoodsIndicatorType {
	/**
	 * Each constant is written as its lowercase name, as shown in the trailing comments.
	 */
	UNSPECIFIED, // "unspecified"
	DIGITAL, // "digital"
	PHYSICAL; // "physical"

	@Override
	public String toString() {
		// toLowerCase uses the default locale, so a Turkish default locale would lowercase DIGITAL
		// with a dotless i and break round-tripping.
		return name().toLowerCase();
	}

	/**
	 * Reading upper-cases the text, so "digital" maps to DIGITAL. An unknown or empty value makes
	 * valueOf throw IllegalArgumentException, which fails the read.
	 */
	public static class GoodsIndicatorTypeConverter implements Converter<GoodsIndicatorType> {
		@Override
		public GoodsIndicatorType read(InputNode node) throws Exception {
			return GoodsIndicatorType.valueOf(node.getValue().toUpperCase());
		}

		@Override
		public void write(OutputNode node, GoodsIndicatorType value) throws Exception {
			node.setValue(value.toString());
		}
	}
	
	public static GoodsIndicatorType getDefault() {
		return UNSPECIFIED;
	}
}

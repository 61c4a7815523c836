package com.valrefen.network.freeway.models;

/**
 * Marker interface for request data blocks specific to industry codes, e.g. Lodging, Restaurant, Third-Party Processor, etc.
 */
public interface IIndustryRequest {

}

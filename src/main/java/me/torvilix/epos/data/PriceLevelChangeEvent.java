/*
 * Empty class whose instances carry no data beyond their type.
 */
package me.torvilix.epos.data;

public class PriceLevelChangeEvent {
}

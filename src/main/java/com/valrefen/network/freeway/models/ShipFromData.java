package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;

/**
 * Freeway XML Request Message
 *     <shipFrom/>
 * No caller fills it yet; a request carries it only when one is set.
 */
@Root(name = "shipFrom", strict = false)
public final class ShipFromData {
}

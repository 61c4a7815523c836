package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;

/**
 * Freeway XML Request Message
 *     <merchantDefinedData/>
 * No caller fills it yet; a request carries it only when one is set.
 */
@Root(name = "merchantDefinedData", strict = false)
public final class MerchantDefinedData {
}

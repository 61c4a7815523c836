package com.valrefen.network.freeway.saf;

/**
 * The kind of request a store-and-forward record holds; Freeway requests are the only kind.
 */
public enum RequestType {
    SAFRT_FREEWAY
}

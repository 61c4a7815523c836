package com.valrefen.poilib.flow;

/**
 * Placeholder for POS Flow events.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class PosFlowPoiEvent
{
}

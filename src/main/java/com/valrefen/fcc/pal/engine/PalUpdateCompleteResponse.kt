package com.valrefen.fcc.pal.engine

/**
 * Wrapper class meant to encapsulate the final state of a running pal engine.
 */
internal class PalUpdateCompleteResponse(
    val state: PalEngineState
)

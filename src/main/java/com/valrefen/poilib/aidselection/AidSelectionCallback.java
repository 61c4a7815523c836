/*
 * Single-method callback that returns the AID chosen from a supplied list.
 */
package com.valrefen.poilib.aidselection;

import com.valrefen.poilib.chip.Aid;

import java.util.List;

@FunctionalInterface
public interface AidSelectionCallback {
    Aid getAidSelection(List<Aid> aidList);
}

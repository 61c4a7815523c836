package com.valrefen.poilib;

/** Interface indicating the ability to accept and return PoiLabels. */
public interface PoiLabelModifier {
    void setLabels(final PoiLabelCollection labels);

    PoiLabelCollection getLabels();
}

package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Freeway XML Request Message
 *     <ccCaptureService run="true"/>
 * The capture carries no data of its own: the amount comes from the purchase totals.
 */
@Root(name = "ccCaptureService", strict = false)
public final class CaptureRequestData implements IServiceRequest {
    /**
     * One shared instance serves every request, since nothing in this class changes its state.
     */
    private static final CaptureRequestData BASIC = new CaptureRequestData();

    /**
     * Written as run="true". Nothing in this class changes it.
     */
    @Attribute(name = "run")
    private boolean run = true;

    public static CaptureRequestData basic() {
        return BASIC;
    }

    @Override
    public boolean shouldRun() {
        return run;
    }
}

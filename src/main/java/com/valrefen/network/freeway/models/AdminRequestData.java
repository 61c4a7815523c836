/*
 * Models an admin service request for Simple XML, with a run attribute always written as true and
 * an optional serviceType element that the no-argument constructor sets to keychange.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class AdminRequestData implements IServiceRequest {
    private static final String SERVICE_TYPE_KEYCHANGE = "keychange";

    /**
     * Shared by every basic() call, so its serviceType is keychange.
     */
    private static final AdminRequestData BASIC = new AdminRequestData();

    @Attribute(name = "run")
    private final boolean run = true;

    @Element(name = "serviceType", required = false)
    public final String serviceType;

    public AdminRequestData() {
        this.serviceType = SERVICE_TYPE_KEYCHANGE;
    }

    /**
     * Used by Simple when reading XML; the running argument is not stored, so run stays true.
     */
    public AdminRequestData(
            @Attribute(name = "run") boolean running,
            @Element(name = "serviceType") String serviceType) {
        this.serviceType = serviceType;
    }

    public static AdminRequestData basic() {
        return BASIC;
    }

    @Override
    public boolean shouldRun() {
        // Returns false whatever the run attribute holds.
        return false;
    }
}

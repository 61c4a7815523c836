/*
 * Immutable set of card-device capability flags, from which the constructor derives a single form
 * factor.
 */
package com.valrefen.poilib;

/**
 * Card device capabilities container
 */
public class FormFactorCapabilities
{
    public final boolean supportsInsert;
    public final boolean isConsumerDevice;
    public final boolean supportsConsumerDeviceCVM;
    public final FormFactor formFactor;

    public FormFactorCapabilities(final boolean supportsInsert, final boolean isConsumerDevice, final boolean supportsConsumerDeviceCVM)
    {
        this.supportsInsert = supportsInsert;
        this.isConsumerDevice = isConsumerDevice;
        this.supportsConsumerDeviceCVM = supportsConsumerDeviceCVM;
        // isConsumerDevice true gives DEVICE whatever supportsInsert is; otherwise supportsInsert
        // true gives CARD and false gives UNKNOWN; supportsConsumerDeviceCVM plays no part.
        this.formFactor = isConsumerDevice ? FormFactor.DEVICE : (supportsInsert ? FormFactor.CARD : FormFactor.UNKNOWN);
    }
}

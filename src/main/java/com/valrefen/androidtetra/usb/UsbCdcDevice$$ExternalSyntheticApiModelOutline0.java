/*
 * Declares an empty final class with no fields or methods.
 */
package com.valrefen.androidtetra.usb;

public final /* synthetic */ class UsbCdcDevice$$ExternalSyntheticApiModelOutline0 {
}

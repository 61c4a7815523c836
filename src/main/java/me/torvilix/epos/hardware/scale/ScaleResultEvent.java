/*
 * Carries one weighing result in kilograms to ScaleManager, which discards any value below
 * 0.00001.
 */
package me.torvilix.epos.hardware.scale;

public class ScaleResultEvent {
    double kg = 0;
    public ScaleResultEvent(double newValue) {
        kg = newValue;
    }
}

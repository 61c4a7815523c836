/*
 * Pairs a multi-sensory form name with the time in ms that MultiSensoryHelper waits after
 * requesting that form.
 */
package com.valrefen.upp.mss;

public class MultiSensoryChimeConfig {

    private final String form;
    private final int displayTime;

    public MultiSensoryChimeConfig(String form, int displayTime) {
        this.form = form;
        this.displayTime = displayTime;
    }

    public String getForm() {
        return form;
    }

    public int getDisplayTime() {
        return displayTime;
    }
}

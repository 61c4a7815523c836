/*
 * Holds five public string fields named for version and serial-number details.
 */
package me.torvilix.epos.hardware.newcastles;

class Data2 {
    public String appVersion;
    public String cTLSSdkVersion;
    public String deviceSerialNum;
    public String emvSdkVersion;
    public String osVersion;
}

package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the reader models the project names, each with
// the hardware type string that its version reply reports.
public enum DeviceType {
    DynamagX21("DYNAMAGX21"), G4x("G4X"), MOBY3000("MOBY3000"), MOBY5500("MOBY5500"), MOBY6500("MOBY6500"), MOBY8500("MOBY8500"),
    MOBYTAP("MOBYTAP"), Moby5500("MOBY55"), Moby8500("MOBY85"), RP350X("RP350X"), RP350x("RP350"), RP450C("RP450C"), RP450c("RP450"),
    RP45BT("RP45BT"), RP45USB("RP45USB"), RP750x("RP750"), UNKNOWN("");

    private final String hardwareType;

    DeviceType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    /** Whether a reported hardware type string names this model. */
    public boolean matchesHardwareType(String hardwareType) {
        return getDeviceType(hardwareType) == this;
    }

    public String getDisplayName() {
        return name();
    }

    /** The model whose hardware type string the given one starts with (longest match); UNKNOWN for none. */
    public static DeviceType getDeviceType(String hardwareType) {
        DeviceType found = UNKNOWN;
        if (hardwareType != null) {
            String h = hardwareType.trim().toUpperCase();
            for (DeviceType t : values()) {
                if (!t.hardwareType.isEmpty() && h.startsWith(t.hardwareType) && t.hardwareType.length() > found.hardwareType.length()) {
                    found = t;
                }
            }
        }
        return found;
    }
}

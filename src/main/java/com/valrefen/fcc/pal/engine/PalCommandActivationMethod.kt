package com.valrefen.fcc.pal.engine

// Level that can be used to compare activation methods; a higher level is a stronger activation.
enum class PalCommandActivationMethod(val level: Int) {
    /**
     * Compare by level, not ordinal, so REBOOT (2) outranks CYCLEOFFLINE (1), which outranks NONE
     * (0).
     */
    NONE(0), CYCLEOFFLINE(1), REBOOT(2)
}

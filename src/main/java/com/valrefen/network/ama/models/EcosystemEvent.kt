/*
 * Maps integer event codes to named ecosystem events, and any unmatched code resolves to Unknown.
 */
package com.valrefen.network.ama.models

enum class EcosystemEvent(val value: Int) {
    Unknown(0),
    ServiceStart(1),
    ServiceStop(2),
    DeviceAttach(3),
    DeviceDetach(4),
    PalPackageSuccess(5),
    PalPackageFailure(6),
    PalValidationFailure(7);

    companion object {
        /**
         * Scans every entry in turn, so for example 9 matches none and yields Unknown (0).
         */
        @JvmStatic
        fun getEcosystemEvent(value: Int): EcosystemEvent =
            values().firstOrNull { value == it.value } ?: Unknown
    }
}

/*
 * Holds the reader setup: the device type, the reader interfaces to enable, the AID lists, the
 * Bluetooth poll delay, the screen locale and the contactless priority flag. Building a config
 * also fetches the DeviceManager for its device type.
 */
package com.valrefen.rua

import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.data.SupportedLocale
import com.valnetia.roamreaderunifiedapi.DeviceManager
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.valnetia.roamreaderunifiedapi.constants.DeviceType
import java.util.EnumSet

/**
 * Ordered list of AIDs used as the default for aidPriorityList.
 */
val DEFAULT_AID_PRIORITY_LIST = listOf("A0000000980840", "A0000000042203", "A0000001524010")

val DEFAULT_DEBIT_AIDS = listOf(
    "A0000000032010",
    "A0000000042203",
    "A0000000043060",
    "A0000000980840",
    "A0000001524010",
    "A0000002771010",
    "A0000006200620"
)

class RuaConfig(
    val deviceType: DeviceType,
    val readers: EnumSet<RuaConfiguredReader> = EnumSet.of(
        RuaConfiguredReader.CONTACT,
        RuaConfiguredReader.CONTACTLESS,
        RuaConfiguredReader.SWIPE
    ),
    val aidPriorityList: List<String> = DEFAULT_AID_PRIORITY_LIST,
    val debitAids: List<String> = DEFAULT_DEBIT_AIDS,
    val bluetoothPollDelaySeconds: Int = 100,
    val screenLocale: SupportedLocale = SupportedLocale.ENGLISH,
    val contactlessPriorityFlag: ContactlessPriorityFlag = ContactlessPriorityFlag.DEFAULT,
) {
    // Resolved once, when the config is built. The !! throws a NullPointerException if no manager
    // is returned for this device type.
    val ruaDeviceManager: DeviceManager = RoamReaderUnifiedAPI.getDeviceManager(deviceType)!!
}

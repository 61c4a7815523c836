package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.flow.PoiEventListener
import java.util.UUID

/**
 * Used to store a lock, both the id of the decision maker lock holder and who should receive PDC events from the
 * decision maker. After use the lock should always be unlocked via the contained unlock function.
 *
 * @param id a UUID used to identify the lock
 * @param driver used in device commands
 * @param setEventListener used to set the lock's PDC callback
 * @param unlock unlocks the lock
 */

internal data class AmaLock(
    val id: UUID,
    val driver: PoiDeviceDriver,
    val setEventListener: (PoiEventListener?) -> Unit,
    val unlock: () -> Boolean
)

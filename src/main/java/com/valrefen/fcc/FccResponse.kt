package com.valrefen.fcc

import java.util.UUID

/**
 * A finished FCC request; [id] is the request id that the kernel handed out when it started.
 */
abstract class FccResponse(val id: UUID)

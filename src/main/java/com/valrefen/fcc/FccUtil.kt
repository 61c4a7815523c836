/*
 * Wraps a request and URL in a RequestBundle whose PosSyncId combines the request's store id,
 * terminal id and the given UUID.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.PosSyncId
import com.valrefen.network.freeway.RequestBundle
import com.valrefen.network.freeway.TransactionRequest
import java.net.URL
import java.util.UUID

fun createRequestBundle(
    req: TransactionRequest,
    url: URL,
    id: UUID
) =
    RequestBundle(url, req, PosSyncId(req.storeId(), req.terminalId(), id))

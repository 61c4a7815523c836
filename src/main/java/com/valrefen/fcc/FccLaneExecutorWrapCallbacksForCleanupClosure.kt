/*
 * Wraps a caller's response callback so the lane is released after every final result. On success
 * it first finalizes the transaction through the API. If finalizing throws, the caller gets
 * onFailure with SAF_ERROR instead of onSuccess. After a successful onSuccess, a followup may be
 * queued on the executor's executorService.
 */
package com.valrefen.fcc

import java.util.UUID

class FccLaneExecutorWrapCallbacksForCleanupClosure internal constructor(private val executor: FccLaneExecutor,
    private val fccCallbacks: FccCallbacks)
    : FccResponseCallback
{
    override fun onFailure(response: FccFailureResponse)
    {
        fccCallbacks.responseCallback.onFailure(response)
        executor.cleanupTransactionData()
    }

    override fun onSuccess(response: FccSuccessResponse)
    {
        try
        {
            executor.api.finalizeTransaction(response.result.req, response.result.res)
        }
        catch (e: Exception)
        {
            // The failure's id is parsed from the bundle's posSyncId guid rather than taken from
            // the executor.
            return onFailure(
                FccFailureResponse(
                    UUID.fromString(response.result.req.posSyncId.guid),
                    FccLaneOperationFailedException("Failed to SaF transaction", e, FccDecision.ERROR, FccErrorCodes.SAF_ERROR),
                    response.result)
            )
        }

        fccCallbacks.responseCallback.onSuccess(response)
        executor.cleanupTransactionData()

        if (executor.shouldFollowup(response))
            executor.executorService.submit(Runnable {
                executor.handleFollowup(response.result.req, response.result.res!!)
            })
    }
}

package com.valrefen.fcc

/**
 * Callback used with [AmaLock]
 *
 * @param T the success data returned if the lock acquisition succeeded
 */
internal interface AmaLockCallback<T> {
    /**
     * Called when the lock was acquired by the caller
     */
    fun onSuccess(t: T)

    /**
     * Called when the lock failed to be acquired
     *
     * @param message describes why the lock acquisition failed
     * @param exception Contains the exception that occurred during a command if one was thrown
     */
    fun onFailure(message: String, exception: Exception? = null)
}

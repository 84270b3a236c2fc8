/*
 * Lock transport contract: suspending open, send and close each report success as a Boolean, while
 * registered callbacks deliver received bytes and connection-state changes.
 */
package com.elranix.ssp_library.interfaces

import com.elranix.ssp_library.model.lock.LockConnectionState

/**
 * Abstraction for a lock.
 */
interface LockInterface {
    suspend fun open(): Boolean
    suspend fun send(txData: ByteArray): Boolean
    suspend fun close(): Boolean

    fun onMessageReceived(callback: (ByteArray) -> Unit)

    fun onConnectionChange(callback: (LockConnectionState) -> Unit)
}

package com.elranix.ssp_library.interfaces

/**
 * Abstraction for a server websocket endpoint.
 */
interface WebSocketInterface {
    /** Start listening for messages from the server */
    suspend fun startListening()

    /** Send a message to the server, returns success */
    suspend fun send(txData: ByteArray): Boolean

    /** Register callback invoked when a message is received from the server */
    fun onMessageReceived(callback: (ByteArray) -> Unit)

    /** Register callback invoked when websocket disconnects */
    fun onDisconnect(callback: () -> Unit)

    /** Initiate close of the websocket connection */
    suspend fun close(): Boolean
}

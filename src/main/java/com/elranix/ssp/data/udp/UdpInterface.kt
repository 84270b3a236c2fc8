/*
 * Carries lock messages over UDP between the app and the configured host and port. open() creates
 * a broadcast-enabled socket with a one-second receive timeout. It then blocks in listen(),
 * handing each datagram to the callback set by onMessageReceived; datagrams that arrive while no
 * callback is set are dropped. send() uses the same socket and returns false while none is open.
 * close() clears the listening flag and closes the socket, which ends the loop within about one
 * timeout.
 */
package com.elranix.ssp.data.udp

import android.util.Log
import com.elranix.ssp.data.model.UDPLockConfig
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.lock.LockConnectionState
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UdpInterface(private val config: UDPLockConfig,
                   private val rxBufferSize: Int = 2048) : LockInterface {

    companion object {
        const val TAG = "UDP_IF"
    }

    private var _onMessageReceived: ((ByteArray) -> Unit)? = null
    private var _socket: DatagramSocket? = null
    /**
     * Volatile because close() writes this from another thread while listen() keeps reading it.
     */
    @Volatile
    private var _listening: Boolean = true

    private fun getPacket(byteArray: ByteArray) =
        DatagramPacket(byteArray, byteArray.size, InetAddress.getByName(config.host), config.port)

    private fun listen() {
        _listening = true
        while (_listening) {
            _socket?.let {
                val rxData = ByteArray(rxBufferSize)
                val packet = getPacket(rxData)
                try {
                    // Blocks for at most soTimeout (1000 ms), so the loop rechecks _listening at
                    // least once a second even when nothing arrives.
                    it.receive(packet)
                    Log.i(TAG, "RX: ${config.host}:${config.port} - ${packet.length} bytes")
                    // Only the received bytes are handed on, not the rest of the rxBufferSize buffer.
                    _onMessageReceived?.invoke(packet.data.copyOf(packet.length))
                } catch (e: SocketTimeoutException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Runs the receive loop, so this only returns once close() stops listening.
    override suspend fun open() = withContext(Dispatchers.IO) {
        try {
            // Binds to an ephemeral local port; replies must come back to that port.
            _socket = DatagramSocket()
            _socket?.broadcast = true
            _socket?.soTimeout = 1000
            listen()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    override suspend fun close() = withContext(Dispatchers.IO) {
        Log.e(TAG, "close()")
        // Cleared before closing so that the receive loop ends instead of retrying on a closed
        // socket.
        _listening = false
        return@withContext if (_socket != null) {
            try {
                _socket?.close()
                _socket = null
                true
            } catch(e: Exception) {
                e.printStackTrace()
                false
            }
        } else false
    }

    override suspend fun send(txData: ByteArray) = withContext(Dispatchers.IO) {
        _socket?.let {
            val packet = getPacket(txData)
            try {
                it.send(packet)
                Log.i(TAG, "TX: ${config.host}:${config.port} - ${txData.size} bytes")
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    /**
     * Replaces any earlier callback; it is invoked on the IO thread running listen().
     */
    override fun onMessageReceived(callback: (ByteArray) -> Unit) {
        _onMessageReceived = callback
    }

    override fun onConnectionChange(callback: (LockConnectionState) -> Unit) {
    }
}

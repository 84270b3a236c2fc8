/*
 * Adapts a Kable BLE peripheral to the lock interface. Incoming notifications on one lock
 * characteristic go to a registered message callback, and outgoing data is written to that same
 * characteristic in packets of at most 20 bytes. open() suspends for the whole session, collecting
 * notifications until the peripheral reports a disconnect, then reports DISCONNECTED and returns.
 * close() brings that disconnect about. Callbacks should be registered before open(), since events
 * arriving earlier reach no callback.
 */
package com.elranix.ssp_library.data.ble

import android.util.Log
import com.juul.kable.Peripheral
import com.juul.kable.State
import com.juul.kable.characteristicOf
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.lock.LockConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class BleInterface(
    private val peripheral: Peripheral
) : LockInterface {

    private var _initialized = true
    private var _onMessageReceived: ((ByteArray) -> Unit)? = null
    private var _onLockConnectionChange: ((LockConnectionState) -> Unit)? = null

    companion object {
        const val TAG = "BLE_IF"

        /**
         * Copies element by element, and returns null rather than an empty array when the list is
         * empty.
         */
        fun List<Byte>.toByteArray(): ByteArray? {
            return when {
                isEmpty() -> null
                else -> {
                    val byteArray = ByteArray(size)
                    for (i in indices) {
                        byteArray[i] = this[i]
                    }
                    byteArray
                }
            }
        }

        val LOCK_CHAR = characteristicOf(
            service = "0000B000-0000-1000-8000-00805F9B34FB",
            characteristic = "0000B001-0000-1000-8000-00805F9B34FB",
        )
    }

    override suspend fun open(): Boolean {
        withContext(Dispatchers.IO) {
            // collect incoming lock messages in the background, until the lock disconnects
            val observer = launch {
                peripheral.observe(LOCK_CHAR).collect { rxData ->
                    _onMessageReceived?.invoke(rxData)
                }
            }

            // Returns at the first disconnect, whatever its status (close() brings one about).
            peripheral.state.first { state ->
                Log.e(TAG, "BLE Peripheral State: $state")
                when (state) {
                    is State.Disconnected -> {
                        _onLockConnectionChange?.invoke(LockConnectionState.DISCONNECTED)
                        true
                    }

                    else -> {
                        false
                    }
                }
            }
            // Stops the notification collector once the disconnect is seen; without it the
            // launched child coroutine would keep withContext from returning.
            observer.cancel()
        }
        return true
    }

    override suspend fun close(): Boolean {
        withContext(Dispatchers.IO) {
            peripheral.disconnect()
            _initialized = false
        }

        return true
    }

    /**
     * Writes a single packet (up to 20 bytes) to the lock characteristic, giving up after 500 ms
     */
    private suspend fun sendPacket(packet: ByteArray) : Boolean {
        return withContext(Dispatchers.IO) {
            // withTimeoutOrNull yields null on timeout, so tx ends up null, false or true, and
            // only true counts as success.
            val tx: Boolean? = withTimeoutOrNull(500) {
                try {
                    peripheral.write(LOCK_CHAR, packet)
                    true
                }
                catch (e : Exception) {
                    false
                }
            }

            return@withContext (tx == true)
        }
    }

    override suspend fun send(txData: ByteArray): Boolean {
        return withContext(Dispatchers.IO) {
            // Payloads of 20 bytes or fewer go out as one write. For example, a 45-byte payload is
            // split into chunks of 20, 20 and 5 bytes, written in order, and the loop returns
            // false at the first packet that fails.
            if (txData.size < 21)   return@withContext sendPacket(txData)

            val packets : List<ByteArray?> = txData
                .toMutableList()
                .chunked(20) { it.toByteArray() }

            for (packet in packets) {
                if (packet == null || !sendPacket(packet))
                    return@withContext false
            }

            return@withContext true
        }
    }

    /**
     * Replaces any earlier callback, so only the latest one receives messages.
     */
    override fun onMessageReceived(callback: (ByteArray) -> Unit) {
        this._onMessageReceived = callback
    }

    override fun onConnectionChange(callback: (LockConnectionState) -> Unit) {
        this._onLockConnectionChange = callback
    }
}

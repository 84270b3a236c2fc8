/*
 * Runs a lock's transport and turns its byte stream into LockResponse objects. The constructor
 * wires the interface's message and connection callbacks, then starts open() on an IO scope;
 * received() rebuilds JSON messages by counting braces outside strings, and handle() decodes each
 * one, records the RFID, forwards glam data and queues the response for poll(). transmit() and
 * poll() send through the same interface, and deInitialize() closes it and cancels the scope.
 */
package com.elranix.ssp_library.data.lock

import android.util.Log
import com.elranix.ssp_library.Result
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.lock.LockConnectionState
import com.elranix.ssp_library.model.lock.LockRequest
import com.elranix.ssp_library.model.lock.LockResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * One lock reached through [lockInterface]. The interface's open() runs in the background for as
 * long as the lock is in use, and what the lock sends is put back together into whole messages
 * (LockResponse JSON): a UDP datagram, an NFC reply behind its 0x00 status
 * byte, or BLE notifications of at most 20 bytes each.
 */
class Lock(private val lockInterface: LockInterface) {

    companion object {
        const val TAG = "LOCK"
        const val POLL = "poll"
        const val POLL_TIMEOUT = 5_000L
        const val RETRY_INTERVAL = 500L
    }

    private val _json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failing child from cancelling the others; cancelling the scope in
     * deInitialize() also ends the coroutine running open(), which is launched only once, in init.
     */
    private val _scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Unlimited capacity, so trySend() in handle() never fails for lack of room.
     */
    private val _responses = Channel<LockResponse>(Channel.UNLIMITED)

    private var _onGlamDataReceived: ((String?) -> Unit)? = null
    private var _onConnectionChange: ((LockConnectionState) -> Unit)? = null

    // Message assembly state: the bytes of the message so far, its brace depth, and whether the
    // last byte was inside a JSON string or escaped there.
    private val _message = ByteArrayOutputStream()
    private var _depth = 0
    private var _inString = false
    private var _escaped = false

    /** The lock's RFID, known once the lock has answered. */
    var rfid: String? = null
        private set

    init {
        lockInterface.onMessageReceived { received(it) }
        // The listener field is read at each event, so a listener set later with
        // onConnectionChange() still gets the events.
        lockInterface.onConnectionChange { _onConnectionChange?.invoke(it) }
        _scope.launch { lockInterface.open() }
    }

    fun onGlamDataReceived(callback: (String?) -> Unit) {
        _onGlamDataReceived = callback
    }

    fun onConnectionChange(callback: (LockConnectionState) -> Unit) {
        _onConnectionChange = callback
    }

    /**
     * Synchronized so that data arriving on more than one thread cannot interleave in the shared
     * assembly state.
     */
    @Synchronized
    private fun received(data: ByteArray) {
        for (byte in data) {
            val c = byte.toInt().toChar()
            // Zero bytes are padding or status, and nothing stands before a message's first brace.
            if (byte == 0.toByte() || (_depth == 0 && c != '{')) continue
            _message.write(byte.toInt())
            // _escaped is checked first so an escaped quote does not end a string, and braces
            // inside strings are ignored. For 00 {"a":"}"} the zero is skipped, '{' makes depth 1,
            // the quoted '}' is passed over, and the last '}' brings depth to 0, so {"a":"}"} is
            // handled.
            when {
                _escaped -> _escaped = false
                _inString && c == '\\' -> _escaped = true
                c == '"' -> _inString = !_inString
                _inString -> {}
                c == '{' -> _depth++
                c == '}' -> if (--_depth == 0) {
                    val message = _message.toString(Charsets.UTF_8.name())
                    // Reset before handling, so the next message starts from an empty buffer.
                    _message.reset()
                    handle(message)
                }
            }
        }
    }

    private fun handle(message: String) {
        val response = try {
            _json.decodeFromString(LockResponse.serializer(), message)
        } catch (e: Exception) {
            Log.e(TAG, "Not a lock message: $message")
            return
        }
        // Only a response carrying an RFID changes rfid; glam data is dropped while no callback is
        // set.
        response.rfId?.let { rfid = it }
        response.glam_data?.let { _onGlamDataReceived?.invoke(it) }
        _responses.trySend(response)
    }

    /**
     * Sends [data] to the lock, trying again while the interface is not ready to send (until
     * POLL_TIMEOUT). Returns whether it was sent.
     */
    suspend fun transmit(data: String): Boolean =
        withTimeoutOrNull(POLL_TIMEOUT) {
            // send() returning false means not ready; with 500 ms pauses that allows about ten
            // tries before the 5 s timeout gives null and so false.
            while (!lockInterface.send(data.encodeToByteArray())) delay(RETRY_INTERVAL)
            true
        } ?: false

    /**
     * Asks the lock for its state. With [waitForAnswer], succeeds only once the lock has answered
     * (its RFID and glam data are then known); otherwise once the request was sent.
     */
    suspend fun poll(waitForAnswer: Boolean): Result<Boolean> {
        while (_responses.tryReceive().isSuccess) {
            // Answers to earlier requests are not this poll's answer.
        }
        val request = _json.encodeToString(LockRequest.serializer(), LockRequest(POLL))
        if (!waitForAnswer) {
            return if (transmit(request)) Result.Success(true)
            else Result.Error(IOException("Unable to send to lock"))
        }
        val answered = withTimeoutOrNull(POLL_TIMEOUT) {
            // Asked again each RETRY_INTERVAL, as a request or its answer may be lost.
            var response: LockResponse? = null
            // response starts null, so at least one request goes out; answers of another type are
            // taken from the channel and dropped, and the loop ends only on a "poll" answer or the
            // outer timeout.
            while (response?.type != POLL) {
                lockInterface.send(request.encodeToByteArray())
                response = withTimeoutOrNull(RETRY_INTERVAL) { _responses.receive() }
            }
            true
        }
        return if (answered == true) Result.Success(true)
        else Result.Error(IOException("Lock did not answer"))
    }

    /** Closes the interface, which ends its open(); returns what close() returned. */
    suspend fun deInitialize(): Boolean {
        val closed = lockInterface.close()
        // After this the Lock cannot reopen, as its only open() ran in the scope now cancelled.
        _scope.cancel()
        return closed
    }
}

/*
 * Tests Lock over ScriptedInterface, a LockInterface whose send records each request and feeds
 * back the pieces the test chose through the callback Lock registered. pollWith runs one poll
 * against a fixed answer cut up in a given way, and returns the glam data values Lock reported,
 * which shows how Lock puts messages together. The second test covers a lock that never answers,
 * connection states being passed on, and deInitialize closing the interface.
 */
package com.elranix.ssp_library.data.lock

import com.elranix.ssp_library.Result
import com.elranix.ssp_library.interfaces.LockInterface
import com.elranix.ssp_library.model.lock.LockConnectionState
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /** A lock interface whose lock answers each request with [answer], cut up by the test. */
    private class ScriptedInterface(val answer: (ByteArray) -> List<ByteArray>) : LockInterface {
        /**
         * Set by Lock through onMessageReceived; while it is null, answers to a send are dropped.
         */
        var received: ((ByteArray) -> Unit)? = null
        var state: ((LockConnectionState) -> Unit)? = null
        /**
         * Completed by close(), which is what lets open() return.
         */
        val closed = CompletableDeferred<Unit>()
        val sent = CopyOnWriteArrayList<String>()

        override suspend fun open(): Boolean {
            // open() suspends until close, like a connection that lasts until it is closed, and
            // then returns false.
            closed.await()
            return false
        }

        override suspend fun send(txData: ByteArray): Boolean {
            sent.add(txData.decodeToString())
            // Answers are delivered synchronously inside send, before send returns.
            answer(txData).forEach { received?.invoke(it) }
            return true
        }

        /**
         * complete returns true only the first time, so a second close returns false.
         */
        override suspend fun close(): Boolean = closed.complete(Unit)

        override fun onMessageReceived(callback: (ByteArray) -> Unit) {
            received = callback
        }

        override fun onConnectionChange(callback: (LockConnectionState) -> Unit) {
            state = callback
        }
    }

    /**
     * glam_data holds an escaped quote and braces, so finding the end of a message by counting
     * braces alone would cut it in the wrong place.
     */
    private val answer = """{"type":"poll","rfId":"A1B2C3","glam_data":"g\"l{am}","state":"locked"}""".encodeToByteArray()

    private fun pollWith(vararg pieces: ByteArray): List<String?> = runBlocking {
        val glams = mutableListOf<String?>()
        val lock = Lock(ScriptedInterface { pieces.toList() })
        lock.onGlamDataReceived { glams.add(it) }
        // The poll must succeed, and the answer's rfId must be stored on the lock.
        assertTrue(lock.poll(true) is Result.Success)
        assertEquals("A1B2C3", lock.rfid)
        glams
    }

    @Test
    fun messagesAreAssembledFromPaddedPrefixedAndSplitInput() {
        // UDP: the whole receive buffer, zero padded.
        assertEquals(listOf("g\"l{am}"), pollWith(answer.copyOf(2048)))
        // NFC: the 0x00 status byte, then the message.
        assertEquals(listOf("g\"l{am}"), pollWith(byteArrayOf(0) + answer))
        // BLE: notifications of at most 20 bytes.
        assertEquals(listOf("g\"l{am}"), pollWith(*answer.toList().chunked(20).map { it.toByteArray() }.toTypedArray()))
        // A status byte alone, then two messages in one buffer.
        assertEquals(listOf("g\"l{am}", "g\"l{am}"), pollWith(byteArrayOf(2), answer + answer))
    }

    @Test
    fun aPollWithoutAnswerFailsAndTheLockPassesOnConnectionStatesAndCloses() = runBlocking {
        val silent = ScriptedInterface { emptyList() }
        val lock = Lock(silent)
        val states = mutableListOf<LockConnectionState>()
        lock.onConnectionChange { states.add(it) }
        // Calls the callback Lock registered with the interface, as if the connection state had
        // changed below it.
        silent.state?.invoke(LockConnectionState.TAG_NOT_IN_FIELD)
        assertEquals(listOf(LockConnectionState.TAG_NOT_IN_FIELD), states)

        assertTrue(lock.poll(true) is Result.Error)
        // More than one send shows that Lock asked again before giving up, and every request was
        // the same plain poll.
        assertTrue("the poll was asked again", silent.sent.size > 1)
        assertTrue(silent.sent.all { it == """{"type":"poll"}""" })

        // deInitialize closes the interface, which completes closed.
        assertTrue(lock.deInitialize())
        assertTrue(silent.closed.isCompleted)
    }
}

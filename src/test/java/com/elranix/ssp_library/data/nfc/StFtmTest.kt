package com.elranix.ssp_library.data.nfc

import com.elranix.ssp_library.model.nfc.FtmActionStatus
import com.elranix.ssp_library.model.nfc.NfcBoardInfo
import com.elranix.stubs.lock.LockDevice
import com.elranix.stubs.nfc.St25dvLockTag
import com.st.st25sdk.type5.st25dv.ST25DVTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.CyclicBarrier
import org.robolectric.RobolectricTestRunner

/** The FTM exchange of StFtm over the SDK and the tag stand-in. */
@RunWith(RobolectricTestRunner::class)
class StFtmTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own tag, lock and StFtm,
     * and nothing from one exchange is left over for the other test.
     */
    private val tag = St25dvLockTag(LockDevice("D4E5F6"))
    private val ftm = StFtm(StTagDiscovery.discover(tag.tag()).nfcTag as ST25DVTag)

    @Test
    fun boardInfoThenStatusBytesAndAnswers() = runBlocking {
        assertEquals(NfcBoardInfo(1u, 1u, 0u, 0u), ftm.getBoardInfo())
        // Nothing from the lock yet: the one status byte "again".
        assertArrayEquals(byteArrayOf(NFCInterface.NFC_RESULT_AGAIN), ftm.getData().data)

        assertEquals(FtmActionStatus.ACTION_SUCCESSFUL, ftm.setData("""{"type":"poll"}""".encodeToByteArray()))
        val answer = ftm.getData()
        assertEquals(FtmActionStatus.ACTION_SUCCESSFUL, answer.actionStatus)
        assertEquals(NFCInterface.NFC_RESULT_OK, answer.data!![0])
        // The JSON after the status byte carries the rfId of the LockDevice built above, so the
        // poll reached the lock and its answer came back whole.
        assertTrue(answer.data!!.decodeToString().contains("\"rfId\":\"D4E5F6\""))
    }

    @Test
    fun aTagOutOfTheFieldAndASecondExchangeAreReported() = runBlocking {
        ftm.getBoardInfo()
        // SET_DATA is two commands, each waiting out the 50 ms since the last one: one of two exchanges finds the other under way.
        val first = async(Dispatchers.IO) { ftm.setData(ByteArray(600) { '{'.code.toByte() }) }
        delay(50)
        val second = ftm.getData().actionStatus
        // Sets are compared so that either exchange may be the busy one; if both got the same
        // status, the set would have one element and the assertion would fail.
        assertEquals(setOf(FtmActionStatus.BUSY, FtmActionStatus.ACTION_SUCCESSFUL), setOf(first.await(), second))
        // Two started at the same moment: only one of them runs.
        val barrier = CyclicBarrier(2)
        val together = List(2) { async(Dispatchers.IO) { barrier.await(); ftm.setData(ByteArray(600) { '{'.code.toByte() }) } }.awaitAll()
        // sortedBy puts the non-busy result first because false sorts before true, so the list
        // reads success and then busy whichever coroutine won.
        assertEquals(listOf(FtmActionStatus.ACTION_SUCCESSFUL, FtmActionStatus.BUSY), together.sortedBy { it == FtmActionStatus.BUSY })

        tag.inField = false
        assertEquals(FtmActionStatus.TAG_NOT_IN_THE_FIELD, ftm.getData().actionStatus)
        // Board info gives null, not an exception, once the tag is gone.
        assertEquals(null, ftm.getBoardInfo())
    }
}

/*
 * Runs fast-transfer-mode exchanges with an ST25DV tag through the ST25 SDK's FtmCommands helper,
 * one exchange at a time. Public calls go to exec, which moves to the IO dispatcher, claims the
 * shared busy flag, sends one or two blocking commands chosen by the Action, and turns the reply
 * or any thrown Exception into an FtmResult. getBoardInfo then checks that reply and unpacks it
 * into four unsigned bytes.
 */
package com.elranix.ssp_library.data.nfc

import android.util.Log
import com.elranix.ssp_library.model.nfc.FtmActionStatus
import com.elranix.ssp_library.model.nfc.FtmResult
import com.elranix.ssp_library.model.nfc.NfcBoardInfo
import com.st.st25sdk.NFCTag
import com.st.st25sdk.STException
import com.st.st25sdk.STLog
import com.st.st25sdk.ftmprotocol.FtmCommands
import com.st.st25sdk.type5.st25dv.ST25DVTag
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalUnsignedTypes::class)
class StFtm(tag: NFCTag) {
    companion object {
        private const val TAG = "ST_FTM"

        private const val ERROR_RECOVERY_ENABLED = true

        // FTM write password
        private val FTM_PASSWORD = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        private const val FTM_ADD_CMD_GET_DATA: Byte = 0x0a
        private const val FTM_ADD_CMD_SET_DATA: Byte = 0x0b
    }

    enum class Action {
        GET_BOARD_INFO,
        GET_DATA,
        SET_DATA,
    }

    /**
     * The cast throws ClassCastException when the tag is not an ST25DVTag, so construction fails
     * for any other tag type.
     */
    private val _st25DVTag: ST25DVTag = tag as ST25DVTag
    private val _ftmCommands = FtmCommands(_st25DVTag)

    /**
     * Shared by setData, getData and exec; true while an exchange runs, so overlapping calls get
     * BUSY instead of interleaving commands.
     */
    private val busy = AtomicBoolean(false)

    init {
        _ftmCommands.minTimeInMsBetweenConsecutiveCmds = 50
        _ftmCommands.segmentLength = 1024;

        // A static call on STLog, so it silences SDK logging for the whole process, not only for
        // this instance.
        STLog.setLevel(Level.OFF);
    }

    /**
     * Cancels through the helper only; busy stays set until exec clears it when the running
     * exchange returns.
     */
    fun close() {
        _ftmCommands.cancelCurrentTransfer()
    }

    @Throws(STException::class)
    suspend fun getBoardInfo(): NfcBoardInfo? {
        val ftmResult = exec(Action.GET_BOARD_INFO)
        // Any status other than ACTION_SUCCESSFUL, BUSY included, yields null; only a successful
        // reply that is null or not 4 bytes long throws.
        if (ftmResult.actionStatus != FtmActionStatus.ACTION_SUCCESSFUL) return null
        if (ftmResult.data == null || ftmResult.data!!.size != 4) {
            throw STException(STException.STExceptionCode.BAD_PARAMETER)
        }
        // toUByte keeps the bit pattern, so a reply byte of -1 becomes 255u while 0x7F stays 127u.
        return NfcBoardInfo(
            ftmResult.data!![0].toUByte(),
            ftmResult.data!![1].toUByte(),
            ftmResult.data!![2].toUByte(),
            ftmResult.data!![3].toUByte()
        )
    }

    /**
     * Returns only the status and discards any reply bytes; this busy check is a fast path, and
     * exec's compareAndSet still decides.
     */
    suspend fun setData(data: ByteArray?): FtmActionStatus {
        return if (!busy.get()) {
            exec(Action.SET_DATA, data).actionStatus
        } else {
            Log.e(TAG, "NFC Currently Busy")
            FtmActionStatus.BUSY
        }
    }

    /**
     * Unlike setData, returns the whole result so the caller gets the reply bytes; data, null by
     * default, goes out as the command payload.
     */
    suspend fun getData(data: ByteArray? = null): FtmResult {
        return if (!busy.get()) {
            exec(Action.GET_DATA, data)
        } else {
            Log.e(TAG, "NFC Currently Busy")
            FtmResult(FtmActionStatus.BUSY)
        }
    }

    private suspend fun exec(
        action: Action, txData: ByteArray? = null
    ): FtmResult {
        // The SDK calls block until the tag answers, so they run on the IO dispatcher rather than
        // on the caller's thread.
        return withContext(Dispatchers.IO) {
            // Marks a transfer in progress so setData and getData answer BUSY instead of starting
            // a second exchange; of two that start together, only one takes it.
            if (!busy.compareAndSet(false, true)) return@withContext FtmResult(FtmActionStatus.BUSY)
            val res = try {
                when (action) {
                    Action.GET_BOARD_INFO -> {
                        _st25DVTag.enableMailbox();
                        _ftmCommands.sendCmdAndWaitForCompletion(
                            0x07, FTM_PASSWORD, true, true, null, 100
                        ) // authenticate with write password
                        val ftmruCodeOrMode = byteArrayOf(0x00, 0x00)
                        val rxData = _ftmCommands.sendCmdAndWaitForCompletion(
                            0x00, ftmruCodeOrMode, false, true, null, 100
                        )
                        FtmResult(FtmActionStatus.ACTION_SUCCESSFUL, rxData)
                    }
                    Action.GET_DATA -> {
                        val rxData = _ftmCommands.sendCmdAndWaitForCompletion(
                            FTM_ADD_CMD_GET_DATA, txData, true, true, null, 100
                        )
                        FtmResult(FtmActionStatus.ACTION_SUCCESSFUL, rxData)
                    }
                    // If presenting the password throws, control jumps to a catch and the data
                    // command is never sent.
                    Action.SET_DATA -> {
                        _ftmCommands.sendCmdAndWaitForCompletion(
                            0x07, FTM_PASSWORD, true, true, null, 100
                        ) // authenticate with write password
                        val rxData = _ftmCommands.sendCmdAndWaitForCompletion(
                            FTM_ADD_CMD_SET_DATA, txData, true, true, null, 100
                        )
                        FtmResult(FtmActionStatus.ACTION_SUCCESSFUL, rxData)
                    }
                }
            } catch (e: STException) {
                FtmResult(
                    when (e.error) {
                        STException.STExceptionCode.CONFIG_PASSWORD_NEEDED -> FtmActionStatus.CONFIG_PASSWORD_NEEDED
                        STException.STExceptionCode.TAG_NOT_IN_THE_FIELD -> FtmActionStatus.TAG_NOT_IN_THE_FIELD
                        STException.STExceptionCode.RFREADER_NO_RESPONSE -> FtmActionStatus.NO_RESPONSE
                        STException.STExceptionCode.WRONG_PASSWORD -> FtmActionStatus.ERROR_DURING_PWD_PRESENTATION
                        else -> {
                            e.printStackTrace()
                            FtmActionStatus.ACTION_FAILED
                        }
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FtmResult(FtmActionStatus.ACTION_FAILED)
            }

            // Reached after the try or either catch, so the flag is released whether the exchange
            // succeeded or ended in an Exception.
            busy.set(false)
            res
        }
    }
}

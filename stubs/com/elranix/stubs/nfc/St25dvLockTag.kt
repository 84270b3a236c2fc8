// Stand-in for an NFC lock (a device that can't be had here): an ST25DV04K tag whose mailbox the
// lock's MCU serves, with the shared LockDevice logic behind it. It sits where Android itself
// talks to the chip: the tag service (INfcTag) behind a Tag's NfcV connect and transceive.
package com.elranix.stubs.nfc

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.os.Bundle
import com.elranix.stubs.lock.LockDevice
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque

/**
 * The tag answers the ISO 15693 frames of ST's custom mailbox commands; the MCU answers the
 * fast-transfer packets [command, control, data]: 07h password, 00h board info, 0Bh SET_DATA
 * (a request for the lock, password needed), 0Ah GET_DATA (00h and the lock's answer, or 01h:
 * ask again). [inField] false makes the tag leave the reader's field.
 */
class St25dvLockTag(val device: LockDevice, val uid: ByteArray = ST25DV04K_UID) : INfcTag.Stub() {
    @Volatile
    var inField = true
    private var mailboxEnabled = false
    private var hostMessage: ByteArray? = null
    private val hostQueue = ArrayDeque<ByteArray>()
    private val command = ByteArrayOutputStream()
    private var authenticated = false
    private var lockAnswer: String? = null

    /** The Tag that Android would hand the app for this chip. */
    fun tag(): Tag {
        val extras = Bundle().apply {
            putByte(NfcV.EXTRA_RESP_FLAGS, 0)
            putByte(NfcV.EXTRA_DSFID, 0)
        }
        // Robolectric's shadow of BasicTagTechnology.connect() only keeps a flag, so the
        // connection that Android would record on the Tag is recorded here.
        return Tag(uid, intArrayOf(TagTechnology.NFC_V), arrayOf(extras), 1, 1L, this)
            .also { it.setConnectedTechnology(TagTechnology.NFC_V) }
    }

    @Synchronized
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!inField) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        val answer = if (data.size >= 3 && data[2] == ST_MANUFACTURER_CODE) custom(data[1], data.copyOfRange(3, data.size)) else null
        // Every frame that is not one of ST's custom commands, standard ISO 15693 reads and
        // system-info requests included, gets the error answer here, where the real chip serves
        // them.
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer ?: byteArrayOf(ISO15693_ERROR, 0x01))
    }

    private fun custom(cmd: Byte, params: ByteArray): ByteArray? = when (cmd) {
        WRITE_DYN_CONFIG -> {
            // Only the mailbox control register can be written or read; the chip's other dynamic
            // registers, such as GPO and energy-harvesting control, give the error answer here.
            if (params[0] != MB_CTRL_DYN) null else {
                mailboxEnabled = params[1].toInt() and 1 != 0
                hostMessage = null
                hostQueue.clear()
                OK
            }
        }
        READ_DYN_CONFIG -> if (params[0] != MB_CTRL_DYN) null else byteArrayOf(0, mailboxControl())
        WRITE_MSG -> {
            if (!mailboxEnabled || hostMessage != null) null else {
                host(params.copyOfRange(1, 2 + (params[0].toInt() and 0xFF)))
                OK
            }
        }
        READ_MSG_LENGTH -> hostMessage?.let { byteArrayOf(0, (it.size - 1).toByte()) }
        READ_MSG -> hostMessage?.let { message ->
            val start = params[0].toInt() and 0xFF
            hostMessage = hostQueue.poll()
            byteArrayOf(0) + message.copyOfRange(start, minOf(message.size, start + (params[1].toInt() and 0xFF) + 1))
        }
        else -> null
    }

    /**
     * Only the enable and host-message bits are reported; the chip's RF-put, missed-message and
     * current-message bits always read 0 here.
     */
    private fun mailboxControl(): Byte = ((if (mailboxEnabled) 1 else 0) or (if (hostMessage != null) 2 else 0)).toByte()

    /** The MCU reads the phone's packet at once; its answer waits in the mailbox. */
    private fun host(packet: ByteArray) {
        val cmd = packet[0]
        command.write(packet, 2, packet.size - 2)
        if (packet[1].toInt() and LAST == 0) return
        val data = command.toByteArray()
        command.reset()
        val answer: ByteArray = when (cmd) {
            CMD_PASSWORD -> if (data.contentEquals(PASSWORD)) {
                authenticated = true
                byteArrayOf()
            } else return error(cmd, ERROR_WRONG_PASSWORD)
            CMD_BOARD_INFO -> BOARD_INFO
            CMD_SET_DATA -> {
                if (!authenticated) return error(cmd, ERROR_PASSWORD_NEEDED)
                authenticated = false
                device.handle(data.decodeToString())?.let { lockAnswer = it }
                byteArrayOf(0)
            }
            CMD_GET_DATA -> lockAnswer?.let { byteArrayOf(0) + it.encodeToByteArray() }.also { lockAnswer = null } ?: byteArrayOf(1)
            else -> return error(cmd, 0x7F)
        }
        val chunks = answer.toList().chunked(254).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { i, chunk ->
            put(byteArrayOf(cmd, if (i == chunks.lastIndex) LAST.toByte() else 0) + chunk.toByteArray())
        }
    }

    private fun error(cmd: Byte, code: Byte) = put(byteArrayOf(cmd, (LAST or ERROR).toByte(), code))

    private fun put(packet: ByteArray) {
        if (hostMessage == null) hostMessage = packet else hostQueue.add(packet)
    }

    override fun connect(nativeHandle: Int, technology: Int) = if (inField) 0 else ERROR_CONNECT
    override fun reconnect(nativeHandle: Int) = connect(nativeHandle, TagTechnology.NFC_V)
    override fun getTechList(nativeHandle: Int) = intArrayOf(TagTechnology.NFC_V)
    override fun isNdef(nativeHandle: Int) = false
    override fun isPresent(nativeHandle: Int) = inField
    override fun ndefRead(nativeHandle: Int): NdefMessage? = null
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage?) = ERROR_CONNECT
    override fun ndefMakeReadOnly(nativeHandle: Int) = ERROR_CONNECT
    override fun ndefIsWritable(nativeHandle: Int) = false
    override fun formatNdef(nativeHandle: Int, key: ByteArray?) = ERROR_CONNECT
    override fun rediscover(nativeHandle: Int): Tag? = null
    /**
     * Timeouts are ignored: setTimeout changes nothing and getTimeout always gives 0, where
     * Android keeps a timeout for each technology.
     */
    override fun setTimeout(technology: Int, timeout: Int) = 0
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    companion object {
        /** UID as Android gives it (LSB first): E0h, ST (02h), the ST25DV04K product code 24h. */
        val ST25DV04K_UID = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x24, 0x02, 0xE0.toByte())
        private val OK = byteArrayOf(0)
        private val PASSWORD = ByteArray(4)
        private val BOARD_INFO = byteArrayOf(1, 1, 0, 0)
        private const val ERROR_CONNECT = -5
        private const val ISO15693_ERROR: Byte = 0x01
        private const val ST_MANUFACTURER_CODE: Byte = 0x02
        private const val READ_DYN_CONFIG = 0xAD.toByte()
        private const val WRITE_DYN_CONFIG = 0xAE.toByte()
        private const val WRITE_MSG = 0xAA.toByte()
        private const val READ_MSG_LENGTH = 0xAB.toByte()
        private const val READ_MSG = 0xAC.toByte()
        private const val MB_CTRL_DYN: Byte = 0x0D
        private const val CMD_PASSWORD: Byte = 0x07
        private const val CMD_BOARD_INFO: Byte = 0x00
        private const val CMD_GET_DATA: Byte = 0x0A
        private const val CMD_SET_DATA: Byte = 0x0B
        private const val LAST = 0x01
        private const val ERROR = 0x80
        private const val ERROR_PASSWORD_NEEDED: Byte = 0x01
        private const val ERROR_WRONG_PASSWORD: Byte = 0x02
    }
}

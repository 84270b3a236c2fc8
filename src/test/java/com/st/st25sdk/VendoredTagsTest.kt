/*
 * Runs the vendored ST25 classes against hand-built readers. MemoryReader answers Type 2 and Type
 * 1 memory commands out of a byte array and counts frames. Lambda readers keep ISO 15693
 * configuration registers in a map or answer a Type 3 tag's polling and Check frames. Each test
 * seeds the memory, lets the SDK class read or write through its command object, and then checks
 * the bytes that reached the memory or the map, so both the framing and the bit handling are
 * covered.
 */
package com.st.st25sdk

import com.st.st25sdk.command.Iso15693CustomCommand
import com.st.st25sdk.command.Type2Command
import com.st.st25sdk.type1.Type1Tag
import com.st.st25sdk.type2.CCFileType2
import com.st.st25sdk.type2.DynamicLockType2Configuration
import com.st.st25sdk.type2.st25tn.ST25TNRegisterDynAndSysLocks
import com.st.st25sdk.type3.Type3Tag
import com.st.st25sdk.type5.st25tvc.ST25TVCRegisterAfiProtection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The vendored ST25 classes over the SDK stand-in, on a reader that keeps a tag's memory. */
class VendoredTagsTest {
    /** Type 2 memory (READ 30h, WRITE A2h) or Type 1 memory (RID 78h, READ 01h), with a frame count. */
    private class MemoryReader(val memory: ByteArray, val uid: ByteArray = byteArrayOf(1, 2, 3, 4)) : RFReaderInterface {
        var frames = 0

        /**
         * Dispatches on the command byte data[0], with data[1] as the block or byte address; every
         * call, failing ones too, bumps frames.
         */
        override fun transceive(frameMode: Any?, commandName: String, data: ByteArray): ByteArray {
            frames++
            val address = data[1].toInt() and 0xFF
            return when (data[0].toInt() and 0xFF) {
                // READ answers four 4-byte blocks starting at the address: address 2 gives bytes 8
                // to 23.
                0x30 -> memory.copyOfRange(address * 4, address * 4 + 16)
                // WRITE copies the four data bytes data[2..5] into the addressed block and
                // acknowledges with 0Ah.
                0xA2 -> byteArrayOf(0x0A).also { data.copyInto(memory, address * 4, 2, 6) }
                // RID answers the header bytes 11h, 48h followed by the uid, whatever the memory
                // holds.
                0x78 -> byteArrayOf(0x11, 0x48) + uid
                // Type 1 READ echoes the address byte, then gives that single byte of memory.
                0x01 -> byteArrayOf(data[1], memory[address])
                else -> throw STException(STException.STExceptionCode.CMD_FAILED)
            }
        }
    }

    @Test
    fun st25tnLockRegisterIsReadAndWrittenThroughType2Blocks() {
        // Block 2 spans bytes 8 to 11: byte 8 = 01h sets bit 0 of DYNLOCK_0, and byte 11 = 10h is
        // the system lock byte.
        val reader = MemoryReader(ByteArray(64).also { it[8] = 0x01; it[11] = 0x10 })
        val register = ST25TNRegisterDynAndSysLocks.newInstance(Type2Command(reader), 2)
        assertTrue(register.isLockBitSet("DYNLOCK_0", 0))
        assertEquals(0x10.toByte(), register.sysLock)

        // Bit 5 is 1 shl 5 = 20h, the value expected in byte 9 below.
        register.setLockBit("DYNLOCK_1", 5)
        // Block 2 is little endian on the tag: DYNLOCK_1 is its second byte; the others stay.
        assertArrayEquals(byteArrayOf(0x01, 0x20, 0x00, 0x10), reader.memory.copyOfRange(8, 12))
        assertTrue(register.isLockBitSet("DYNLOCK_1", 5))
        // Only the bit that was set reads back: bit 4 of 20h is 0.
        assertFalse(register.isLockBitSet("DYNLOCK_1", 4))
    }

    @Test
    fun ccFileIsReadOnceThenRewrittenWithItsBitsKept() {
        // Capability container in block 3, bytes 12 to 15: E1h, 10h, 06h, 00h.
        val reader = MemoryReader(ByteArray(64).also { byteArrayOf(0xE1.toByte(), 0x10, 0x06, 0x00).copyInto(it, 12) })
        val cc = CCFileType2(Type2Command(reader))
        assertArrayEquals(byteArrayOf(0xE1.toByte(), 0x10, 0x06, 0x00), cc.read())
        cc.read()
        assertEquals("the second read comes from the cache", 1, reader.frames)

        cc.write(byteArrayOf(0xE1.toByte(), 0x00, 0x00, 0x0F))
        // Each stored byte equals the old one ORed with the written one: 10h|00h = 10h, 06h|00h =
        // 06h, 00h|0Fh = 0Fh, so zeros in the write leave set bits in place.
        assertArrayEquals(byteArrayOf(0xE1.toByte(), 0x10, 0x06, 0x0F), reader.memory.copyOfRange(12, 16))
    }

    @Test
    fun st25tvcRegisterIsReadAndWrittenWithTheIso15693ConfigCommands() {
        // Configuration registers by parameter group and address; frames are [flags, A0h/A1h, 02h, group, address, value].
        val config = mutableMapOf<Pair<Int, Int>, Byte>()
        // A read (A0h) answers status 00h and the register value, and getValue throws for a
        // register that was never set. A write (A1h) stores frame[5]. Anything else gets the error
        // flag with code 01h.
        val reader = RFReaderInterface { _, _, frame ->
            val key = frame[3].toInt() to frame[4].toInt()
            when (frame[1]) {
                0xA0.toByte() -> byteArrayOf(0, config.getValue(key))
                0xA1.toByte() -> byteArrayOf(0).also { config[key] = frame[5] }
                else -> byteArrayOf(1, 1)
            }
        }
        // F0h has bit 0 clear, so AFI protection starts off.
        config[0 to 0x08] = 0xF0.toByte()
        val afi = ST25TVCRegisterAfiProtection.newInstance(Iso15693CustomCommand(reader))
        assertFalse(afi.isAfiProtected)
        afi.setAfiProtected(true)
        // Only bit 0 is added: F0h or 01h = F1h.
        assertEquals("the RFU bits stay", 0xF1.toByte(), config[0 to 0x08])
        assertTrue(afi.isAfiProtected)
    }

    @Test
    fun dynamicLockAreaHoldsEveryLockBit() {
        // Control TLV value: area position, 12 lock bits, 16-byte offset unit and 8 bytes per lock bit.
        val config = DynamicLockType2Configuration(ControlTlv(byteArrayOf(1, 3, 0x4A, 12, 0x34)))
        // Twelve lock bits need (12 + 7) / 8 = 2 bytes: one full byte and four bits of a second.
        assertEquals(2, config.dlaNbrBytes)
    }

    @Test
    fun type3TagPollsForItsIdmThenReadsItsNdefMessage() {
        // IDm 01h to 08h, which every Check frame must repeat.
        val idm = ByteArray(8) { (it + 1).toByte() }
        val message = byteArrayOf(0xD1.toByte(), 1, 1, 0x54, 0x41)
        // Block 0 holds the message length (bytes 11-13) and the checksum of bytes 0-13; block 1 the message.
        val blocks = arrayOf(ByteArray(16).also { it[13] = 5; it[15] = 5 }, message.copyOf(16))
        val reader = RFReaderInterface { _, _, frame ->
            when (frame[1].toInt()) {
                // Polling (00h) answers length 18 = 2 + 8-byte IDm + 8 more bytes, with response
                // code 01h.
                0x00 -> byteArrayOf(18, 0x01) + idm + ByteArray(8)
                0x06 -> {
                    assertArrayEquals(idm, frame.copyOfRange(2, 10))
                    // The Check answer has length 29 = 2 + 8 + 3 status and block-count bytes +
                    // 16. frame[15] picks the block: 0 for the header, 1 for the message.
                    byteArrayOf(29, 0x07) + idm + byteArrayOf(0, 0, 1) + blocks[frame[15].toInt()]
                }
                else -> throw STException(STException.STExceptionCode.CMD_FAILED)
            }
        }
        // The result has the five bytes given by the header's length, not the whole 16-byte block.
        assertArrayEquals(message, Type3Tag(reader).readNdefMessage().serialize())
    }

    @Test
    fun type1TagReadsItsHeaderAndBytes() {
        // 120 bytes of Type 1 memory, with 42h at byte 9.
        val reader = MemoryReader(ByteArray(120).also { it[9] = 0x42 })
        val tag = Type1Tag(reader, byteArrayOf(1, 2, 3, 4))
        // Presence is checked with RID, which MemoryReader answers for any memory.
        assertTrue(tag.checkType1TagPresence())
        // READ answers [09h, 42h], and readByte hands back only the data byte.
        assertArrayEquals(byteArrayOf(0x42), tag.readByte(9.toByte()))
    }
}

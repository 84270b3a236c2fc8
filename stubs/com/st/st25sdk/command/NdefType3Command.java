// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.ndef.NDEFMsg;
import java.util.Arrays;

/**
 * The NFC Forum Type 3 NDEF procedures: block 0 is the Attribute Information Block (WriteFlag at
 * byte 9, the message length Ln at bytes 11-13, the checksum of bytes 0-13 at bytes 14-15), and
 * the message follows from block 1.
 */
public class NdefType3Command {
    private static final int WRITE_FLAG = 9;
    private static final int LN = 11;
    private static final int CHECKSUM = 14;
    private static final byte WRITE_IN_PROGRESS = 0x0F;

    private final Type3Command mType3Command;

    public NdefType3Command(RFReaderInterface readerInterface) {
        mType3Command = new Type3Command(readerInterface);
    }

    private void writeAttributes(byte[] uid, byte[] attributes) throws STException {
        int sum = 0;
        for (int i = 0; i < CHECKSUM; i++) sum += attributes[i] & 0xFF;
        attributes[CHECKSUM] = (byte) (sum >> 8);
        attributes[CHECKSUM + 1] = (byte) sum;
        mType3Command.writeBlock(uid, 0, attributes);
    }

    public void writeNdefMessage(byte[] uid, NDEFMsg msg) throws STException {
        byte[] message = msg.serialize();
        int blockSize = mType3Command.getBlockSize();
        byte[] attributes = mType3Command.readBlock(uid, 0);
        attributes[WRITE_FLAG] = WRITE_IN_PROGRESS;
        writeAttributes(uid, attributes);
        int nbBlocks = (message.length + blockSize - 1) / blockSize;
        mType3Command.writeBlocks(uid, 1, Arrays.copyOf(message, nbBlocks * blockSize));
        attributes[WRITE_FLAG] = 0;
        attributes[LN] = (byte) (message.length >> 16);
        attributes[LN + 1] = (byte) (message.length >> 8);
        attributes[LN + 2] = (byte) message.length;
        writeAttributes(uid, attributes);
    }

    /** Null when the tag holds no message. */
    public NDEFMsg readNdefMessage(byte[] uid) throws STException {
        byte[] attributes = mType3Command.readBlock(uid, 0);
        int length = ((attributes[LN] & 0xFF) << 16) | ((attributes[LN + 1] & 0xFF) << 8) | (attributes[LN + 2] & 0xFF);
        if (length == 0) return null;
        int blockSize = mType3Command.getBlockSize();
        byte[] blocks = mType3Command.readBlocks(uid, 1, (length + blockSize - 1) / blockSize);
        return new NDEFMsg(Arrays.copyOf(blocks, length));
    }
}

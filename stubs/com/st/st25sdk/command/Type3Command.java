// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import java.util.Arrays;

/**
 * NFC Forum Type 3 (FeliCa) commands on the NDEF service: Polling, Check (read) and Update
 * (write) of 16-byte blocks. Frames are [length, command, IDm, ...]; answers
 * [length, command + 1, IDm, status 1, status 2, ...].
 */
public class Type3Command {
    public static final byte TYPE3_CMD_POLLING = 0x00;
    public static final byte TYPE3_CMD_CHECK = 0x06;
    public static final byte TYPE3_CMD_UPDATE = 0x08;
    public static final int TYPE3_NDEF_SERVICE_READ = 0x000B;
    public static final int TYPE3_NDEF_SERVICE_WRITE = 0x0009;
    public static final int TYPE3_BLOCK_SIZE = 16;

    private final RFReaderInterface mReaderInterface;

    public Type3Command(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public int getBlockSize() {
        return TYPE3_BLOCK_SIZE;
    }

    private byte[] send(String name, byte cmd, byte[] idm, byte[] params) throws STException {
        byte[] frame = new byte[2 + idm.length + params.length];
        frame[0] = (byte) frame.length;
        frame[1] = cmd;
        System.arraycopy(idm, 0, frame, 2, idm.length);
        System.arraycopy(params, 0, frame, 2 + idm.length, params.length);
        byte[] answer = mReaderInterface.transceive(null, name, frame);
        if (answer == null || answer.length < 12 || answer[1] != cmd + 1 || answer[10] != 0) throw new STException(CMD_FAILED, answer);
        return answer;
    }

    /** Polls for any tag; returns the IDm of the one that answers. */
    public byte[] checkType3TagPresence() throws STException {
        byte[] frame = {6, TYPE3_CMD_POLLING, (byte) 0xFF, (byte) 0xFF, 0, 0};
        byte[] answer = mReaderInterface.transceive(null, "polling", frame);
        if (answer == null || answer.length < 10 || answer[1] != TYPE3_CMD_POLLING + 1) throw new STException(CMD_FAILED, answer);
        return Arrays.copyOfRange(answer, 2, 10);
    }

    private static byte[] blockParams(int service, int block, byte[] data) {
        byte[] params = new byte[6 + data.length];
        params[0] = 1;
        params[1] = (byte) service;
        params[2] = (byte) (service >> 8);
        params[3] = 1;
        params[4] = (byte) 0x80;
        params[5] = (byte) block;
        System.arraycopy(data, 0, params, 6, data.length);
        return params;
    }

    public byte[] readBlock(byte[] uid, int block) throws STException {
        byte[] answer = send("check", TYPE3_CMD_CHECK, uid, blockParams(TYPE3_NDEF_SERVICE_READ, block, new byte[0]));
        if (answer.length != 13 + TYPE3_BLOCK_SIZE) throw new STException(CMD_FAILED, answer);
        return Arrays.copyOfRange(answer, 13, 13 + TYPE3_BLOCK_SIZE);
    }

    public void writeBlock(byte[] uid, int block, byte[] data) throws STException {
        if (data == null || data.length != TYPE3_BLOCK_SIZE) throw new STException(BAD_PARAMETER);
        send("update", TYPE3_CMD_UPDATE, uid, blockParams(TYPE3_NDEF_SERVICE_WRITE, block, data));
    }

    public byte[] readBlocks(byte[] uid, int firstBlock, int nbBlocks) throws STException {
        byte[] blocks = new byte[nbBlocks * TYPE3_BLOCK_SIZE];
        for (int i = 0; i < nbBlocks; i++) {
            System.arraycopy(readBlock(uid, firstBlock + i), 0, blocks, i * TYPE3_BLOCK_SIZE, TYPE3_BLOCK_SIZE);
        }
        return blocks;
    }

    public void writeBlocks(byte[] uid, int firstBlock, byte[] data) throws STException {
        if (data == null || data.length % TYPE3_BLOCK_SIZE != 0) throw new STException(BAD_PARAMETER);
        for (int i = 0; i < data.length / TYPE3_BLOCK_SIZE; i++) {
            writeBlock(uid, firstBlock + i, Arrays.copyOfRange(data, i * TYPE3_BLOCK_SIZE, (i + 1) * TYPE3_BLOCK_SIZE));
        }
    }

    public byte[] readBytes(byte[] uid, int byteAddress, int size) throws STException {
        int firstBlock = byteAddress / TYPE3_BLOCK_SIZE;
        int lastBlock = (byteAddress + size - 1) / TYPE3_BLOCK_SIZE;
        byte[] blocks = readBlocks(uid, firstBlock, lastBlock - firstBlock + 1);
        int offset = byteAddress - firstBlock * TYPE3_BLOCK_SIZE;
        return Arrays.copyOfRange(blocks, offset, offset + size);
    }

    /** Rewrites the blocks that hold these bytes, keeping their other bytes. */
    public void writeBytes(byte[] uid, int byteAddress, byte[] data) throws STException {
        int firstBlock = byteAddress / TYPE3_BLOCK_SIZE;
        int lastBlock = (byteAddress + data.length - 1) / TYPE3_BLOCK_SIZE;
        byte[] blocks = readBlocks(uid, firstBlock, lastBlock - firstBlock + 1);
        System.arraycopy(data, 0, blocks, byteAddress - firstBlock * TYPE3_BLOCK_SIZE, data.length);
        writeBlocks(uid, firstBlock, blocks);
    }
}

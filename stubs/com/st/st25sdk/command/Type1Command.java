// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import java.util.Arrays;

/**
 * NFC Forum Type 1 tag commands. Each frame ends with the 4 UID bytes; each answer starts with
 * the address it concerns (RID and RALL with HR0 HR1).
 */
public class Type1Command {
    public static final byte TYPE1_CMD_RID = 0x78;
    public static final byte TYPE1_CMD_RALL = 0x00;
    public static final byte TYPE1_CMD_READ = 0x01;
    public static final byte TYPE1_CMD_WRITE_E = 0x53;
    public static final byte TYPE1_CMD_WRITE_NE = 0x1A;
    public static final byte TYPE1_CMD_RSEG = 0x10;
    public static final byte TYPE1_CMD_READ8 = 0x02;
    public static final byte TYPE1_CMD_WRITE_E8 = 0x54;
    public static final byte TYPE1_CMD_WRITE_NE8 = 0x1B;

    private final RFReaderInterface mReaderInterface;

    public Type1Command(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    private byte[] send(String name, byte cmd, byte add, byte[] data, byte[] uid, int answerLength) throws STException {
        byte[] frame = new byte[2 + data.length + 4];
        frame[0] = cmd;
        frame[1] = add;
        System.arraycopy(data, 0, frame, 2, data.length);
        System.arraycopy(uid, 0, frame, 2 + data.length, 4);
        byte[] answer = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, name, frame);
        if (answer == null || answer.length != answerLength) throw new STException(CMD_FAILED, answer);
        return answer;
    }

    private byte[] rid() throws STException {
        return send("rid", TYPE1_CMD_RID, (byte) 0, new byte[1], new byte[4], 6);
    }

    public byte[] getUidLSB() throws STException {
        return Arrays.copyOfRange(rid(), 2, 6);
    }

    public byte[] getHr0Hr1() throws STException {
        return Arrays.copyOfRange(rid(), 0, 2);
    }

    public byte[] rall(byte[] uid) throws STException {
        return send("rall", TYPE1_CMD_RALL, (byte) 0, new byte[1], uid, 122);
    }

    public byte[] read(byte add, byte[] uid) throws STException {
        return Arrays.copyOfRange(send("read", TYPE1_CMD_READ, add, new byte[1], uid, 2), 1, 2);
    }

    public void writeErase(byte add, byte data, byte[] uid) throws STException {
        send("write-e", TYPE1_CMD_WRITE_E, add, new byte[] {data}, uid, 2);
    }

    public void writeNoErase(byte add, byte data, byte[] uid) throws STException {
        send("write-ne", TYPE1_CMD_WRITE_NE, add, new byte[] {data}, uid, 2);
    }

    public byte[] rseg(byte add, byte[] uid) throws STException {
        return Arrays.copyOfRange(send("rseg", TYPE1_CMD_RSEG, add, new byte[8], uid, 129), 1, 129);
    }

    public byte[] read8(byte add, byte[] uid) throws STException {
        return Arrays.copyOfRange(send("read8", TYPE1_CMD_READ8, add, new byte[8], uid, 9), 1, 9);
    }

    public void writeErase8(byte add, byte[] data, byte[] uid) throws STException {
        send("write-e8", TYPE1_CMD_WRITE_E8, add, data, uid, 9);
    }

    public void writeNoErase8(byte add, byte[] data, byte[] uid) throws STException {
        send("write-ne8", TYPE1_CMD_WRITE_NE8, add, data, uid, 9);
    }
}

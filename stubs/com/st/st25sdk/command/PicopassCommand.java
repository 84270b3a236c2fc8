// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/** Picopass READ and UPDATE of 8-byte blocks; the M1 M0 bits go in bits 4 and 5 of the command byte. */
public class PicopassCommand {
    public static final byte PICOPASS_CMD_READ = 0x0C;
    public static final byte PICOPASS_CMD_UPDATE = (byte) 0x87;
    public static final int PICOPASS_BLOCK_SIZE = 8;

    private final RFReaderInterface mReaderInterface;
    private byte mM1M0Bits;

    public PicopassCommand(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public void setM1M0Bits(byte m1m0bits) {
        mM1M0Bits = (byte) (m1m0bits & 0x03);
    }

    public byte getM1M0Bits() {
        return mM1M0Bits;
    }

    private byte command(byte cmd) {
        return (byte) (cmd | (mM1M0Bits << 4));
    }

    public byte[] read(byte blockAddress) throws STException {
        byte[] answer = mReaderInterface.transceive(Iso14443bCommand.iso14443bFrameMode.ISO14443B_STANDARD_FRAME,
                "read", new byte[] {command(PICOPASS_CMD_READ), blockAddress});
        if (answer == null || answer.length != PICOPASS_BLOCK_SIZE) throw new STException(CMD_FAILED, answer);
        return answer;
    }

    public void update(byte blockAddress, byte[] data) throws STException {
        byte[] frame = new byte[2 + data.length];
        frame[0] = command(PICOPASS_CMD_UPDATE);
        frame[1] = blockAddress;
        System.arraycopy(data, 0, frame, 2, data.length);
        byte[] answer = mReaderInterface.transceive(Iso14443bCommand.iso14443bFrameMode.ISO14443B_STANDARD_FRAME, "update", frame);
        if (answer == null || answer.length != PICOPASS_BLOCK_SIZE) throw new STException(CMD_FAILED, answer);
    }
}

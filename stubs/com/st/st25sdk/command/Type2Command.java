// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/** NFC Forum Type 2 tag commands: READ (16 bytes from a 4-byte block) and WRITE (one block). */
public class Type2Command {
    public static final byte TYPE2_CMD_READ = 0x30;
    public static final byte TYPE2_CMD_WRITE = (byte) 0xA2;
    public static final byte TYPE2_ACK = 0x0A;
    /** The lock bytes and the Capability Container are one-time programmable. */
    private static final int FIRST_OTP_BLOCK = 2;
    private static final int LAST_OTP_BLOCK = 3;

    private final RFReaderInterface mReaderInterface;

    public Type2Command(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    public byte[] readBlocks(int firstBlock, int nbBlocks) throws STException {
        byte[] blocks = new byte[nbBlocks * 4];
        // One READ answers 4 blocks.
        for (int done = 0; done < nbBlocks; done += 4) {
            byte[] answer = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME,
                    "read", new byte[] {TYPE2_CMD_READ, (byte) (firstBlock + done)});
            if (answer == null || answer.length < 16) throw new STException(CMD_FAILED, answer);
            System.arraycopy(answer, 0, blocks, done * 4, Math.min(4, nbBlocks - done) * 4);
        }
        return blocks;
    }

    public void writeBlocks(int firstBlock, byte[] data, boolean allowOtpWrite) throws STException {
        if (data == null || data.length % 4 != 0) throw new STException(BAD_PARAMETER);
        for (int i = 0; i < data.length / 4; i++) {
            int block = firstBlock + i;
            if (!allowOtpWrite && block >= FIRST_OTP_BLOCK && block <= LAST_OTP_BLOCK) throw new STException(BAD_PARAMETER);
            byte[] frame = {TYPE2_CMD_WRITE, (byte) block, data[i * 4], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]};
            byte[] answer = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, "write", frame);
            if (answer == null || answer.length != 1 || (answer[0] & 0x0F) != TYPE2_ACK) throw new STException(CMD_FAILED, answer);
        }
    }
}

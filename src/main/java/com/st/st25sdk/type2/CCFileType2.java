package com.st.st25sdk.type2;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;
import static com.st.st25sdk.STException.STExceptionCode.INVALID_CCFILE;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;

import java.nio.ByteBuffer;

/**
 * CC file implementation
 */
public class CCFileType2 extends CCFile implements CacheInterface {

    /**
     * Command interface used to communicate with the tag
     */
    protected Type2Command mType2Command;

    /**
     * Creates an instance for {@link CCFileType2}
     *
     * @param command
     *            The command interface used to communicate with the tag
     */
    public CCFileType2(Type2Command command) {
        mType2Command = command;
    }


    /**
     * Read the CC file content from tag
     *
     * @return The CC file content
     *
     * @throws STException
     *             is thrown if any error occurred during read operation
     */
    @Override
    public byte[] read() throws STException {
        // Read from tag if not activateCache or if cache is invalidated
        if (!mCacheActivated || mCacheInvalidated) {

            // Read CC file at block 3 (4 Bytes)
            byte[] readResponse = mType2Command.readBlocks(3, 1);

            // Block 3 must start with 0xE1; any other value throws INVALID_CCFILE with the raw
            // response attached, and nothing is parsed.
            if (readResponse[0] == (byte) 0xE1) {
                mCCLength = 4;

                // Copy bytes read on response
                ByteBuffer ccFileContent = ByteBuffer.allocate(mCCLength);
                // Only the first 4 bytes of the response are kept, even if readBlocks returned
                // more.
                mBlockSize = 4;
                ccFileContent.put(readResponse, 0, mBlockSize);

                // Parse data
                parseCCFile(ccFileContent.array());

                return ccFileContent.array();
            } else {
                throw new STException(INVALID_CCFILE, readResponse);
            }
        } else {
            // Rebuild and return data from Cache
            return rebuildBuffer();
        }
    }

    /**
     * Write the current CC file values to tag
     *
     * @throws STException
     *             is thrown if there is an error during the write operation
     */
    @Override
    public void write() throws STException {
        // Write CC File at block 3 (4 Bytes)
        mType2Command.writeBlocks(3, rebuildBuffer(), true);
    }

    /**
     * Write a new CC File content into tag
     *
     * @param newCCFileBuffer
     *            The new CC file content to write
     *
     * @throws STException
     *             is thrown if an error happened during the write operation or
     *             CC file content is not valid.
     */
    @Override
    public void write(byte[] newCCFileBuffer) throws STException {

        // Check length and magic number
        if ((newCCFileBuffer.length != 4) || (newCCFileBuffer[0] != (byte) 0xE1)) {
            // The length is checked before any byte is indexed; a null buffer throws
            // NullPointerException here.
            throw new STException(BAD_PARAMETER);
        }

        byte[] currentCC = rebuildBuffer();
        // Each byte is ORed with the current value and the caller's array is changed in place, so
        // bits already set are never cleared: writing 0x10 over 0x0F gives 0x1F.
        newCCFileBuffer[0] |= currentCC[0];
        newCCFileBuffer[1] |= currentCC[1];
        newCCFileBuffer[2] |= currentCC[2];
        newCCFileBuffer[3] |= currentCC[3];

		// Parse and write data to tag
        parseCCFile(newCCFileBuffer);
        // Update CC File on tag
        write();

    }
}

package com.st.st25sdk.type1;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.Type1Command;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;

/**
 * Type 1 Tag implementation of an {@link NFCTag} that implements the most
 * commonly needed functions.
 */
public class Type1Tag extends NFCTag {

	/**
	 * Holds the first 4 UID bytes, which every addressed command below sends to the tag; this
	 * class fills it only in the constructor.
	 */
	protected byte[] mTagUidLSB = new byte[4];
    protected Type1Command mType1Cmd;
    /**
     * HR0 and HR1 stay 0x00 until readHR0HR1bytes gets a 2-byte answer; with HR0 at 0x00,
     * isStaticMemoryMap returns false.
     */
    protected byte mHR0 = 0x00;
    protected byte mHR1 = 0x00;


	/**
	 * Creates an instance of {@link Type1Tag}
	 *
	 * @param rfReaderInterface
	 *            The RF interface/communication layer used to communicate with
	 *            the tag.
	 * @param uid
	 *            The selected tag UID. It must be at least 4 bytes long.
	 *
	 * @throws STException
	 *             is thrown if the UID is invalid, or if any error is detected
	 *             while reading the HR0 and HR1 bytes.
	 */
	public Type1Tag(RFReaderInterface rfReaderInterface, byte[] uid) throws STException {
		super(rfReaderInterface);

		mName        = "Type1 tag";
		mDescription = "Type1 on ISO/IEC 14443-A";

		// Any UID of 4 or more bytes is accepted; the full array is kept in mUid, but commands use
		// only the first 4 bytes.
		if ((uid == null) || (uid.length < 4)) {
			throw new STException(BAD_PARAMETER);
		}

		mUid = Arrays.copyOf(uid, uid.length);
		System.arraycopy(uid, 0, mTagUidLSB, 0, 4);

		mType1Cmd = new Type1Command(rfReaderInterface);

		// Must stay after mType1Cmd is created. An answer that is not 2 bytes long does not fail
		// construction; HR0 and HR1 then remain 0x00.
		readHR0HR1bytes();
	}


	/**
	 * Get the LSB Uid
	 * @return The output array first byte is the LSB one
	 */
	public byte[] getLsbUID() {
		// Returns the internal array, not a copy; changing it changes the UID sent by every later
		// command and by checkType1TagPresence.
		return mTagUidLSB;
	}

	/**
	 * Get the HR0 byte. See the Type 1 Tag Operation Specification
	 * @return The HR0 byte
	 */
	public byte getHR0(){
	    return mHR0;
	}

    /**
     * Get the HR1 byte. See the Type 1 Tag Operation Specification
     * @return The HR1 byte
     */
	public byte getHR1(){
	    return mHR1;
	}

	/**
	 * Check if the tag is formatted with a Static memory model (page of 8 bytes)
	 */
	public boolean isStaticMemoryMap(){
	    // Only the low nibble of HR0 is compared: 0x11 and 0x01 both give true, 0x12 gives false.
	    return ((mHR0 & 0x0F) == 0x01);
	}

	/**
	 * Check if the tag is still present in the field
	 */
	public boolean checkType1TagPresence() throws STException {
	    // Compares the 4 bytes the tag reports now with those captured at construction, so a
	    // different tag in the field gives false.
	    return Arrays.equals(mTagUidLSB, mType1Cmd.getUidLSB());
	}

	/**
	 * Read HR0 and HR1 bytes. HR0 indicates the Type1 tag type, HR1 its data capacity
	 *
	 * @return The a byte array containing the HR0 and HR1 bytes values
	 * @throws STException
	 *             is thrown if the command fails
	 */
	public byte[] readHR0HR1bytes() throws STException {
	    byte response[] = mType1Cmd.getHr0Hr1();
	    // Only keep the values if the response has the expected length
	    if(response.length == 2) {
	        mHR0 = response[0];
	        mHR1 = response[1];
	    }
	    // The raw response is returned even when it is not 2 bytes long; in that case HR0 and HR1
	    // keep their previous values.
	    return response;
	}

	/**
	 * Read the complete Type1 tag memory
	 *
	 * @return The memory content
	 *
	 * @throws STException
	 *             is thrown if the command fails
	 */
	public byte[] readAll() throws STException {
	    return mType1Cmd.rall(mTagUidLSB);

	}

    /**
     * Read a 1 byte block  (in static memory model)
     * @param blockAddress The block address
     * @return The data read
     */
	public byte[] readByte(byte blockAddress) throws STException {
	    return mType1Cmd.read(blockAddress, mTagUidLSB);
	}

    /**
     * Write a block with erase.
     * @param blockAddress The block address
     * @param newData The new data the block will should contain
     */
	public void writeEraseByte(byte blockAddress, byte newData) throws STException {
	    mType1Cmd.writeErase(blockAddress, newData, mTagUidLSB);
	}

    /**
     * Write a block without erase.
     * @param blockAddress The block address
     * @param newData The new data that will be OR with the current memory content
     */
	public void writeNoEraseByte(byte blockAddress, byte newData) throws STException {
	    // Bits can only be set this way: writing 0x0F over 0xF0 leaves 0xFF.
	    mType1Cmd.writeNoErase(blockAddress, newData, mTagUidLSB);
	}

	/**
	 * Read a segment (used in dynamic memory model)
	 * @param blockAddress The segment address
	 * @return The data read
	 */
	public byte[] readSegment(byte blockAddress) throws STException {
	    return mType1Cmd.rseg(blockAddress, mTagUidLSB);
	}

    /**
     * Read 8 bytes in memory
     * @param blockAddress The block address
     * @return The data read
     */
    public byte[] read8Bytes(byte blockAddress) throws STException {
        return mType1Cmd.read8(blockAddress, mTagUidLSB);
    }

    /**
     * Write 8 bytes with erase.
     * @param blockAddress The block address
     * @param newData The new data the block should contain
     */
    public void writeErase8Bytes(byte blockAddress, byte[] newData) throws STException {
        mType1Cmd.writeErase8(blockAddress, newData, mTagUidLSB);
    }

    /**
     * Write 8 bytes without erase.
     * @param blockAddress The block address
     * @param newData The new data that will be OR with the current memory content
     */
    public void writeNoErase8Bytes(byte blockAddress, byte[] newData) throws STException {
        // Same OR rule as writeNoEraseByte, applied to all 8 bytes.
        mType1Cmd.writeNoErase8(blockAddress, newData, mTagUidLSB);
    }

    /**
     * Return total memory size in bytes
     *
     * @return The size in bytes
     */
    @Override
    public int getMemSizeInBytes() throws STException {
        // This class never assigns mMemSize itself.
        return mMemSize;
    }

    /**
	 * Get the IC Reference found in the tag
	 *
	 * @return the IC Reference found in the tag
	 *
	 * @throws STException
	 *             always, as this is not implemented for this tag
	 */
	@Override
	public byte getICRef() throws STException {
		throw new STException(STExceptionCode.NOT_IMPLEMENTED);
	}

    /**
     * The CC file, NDEF, system file and byte-addressed methods below always throw NOT_IMPLEMENTED
     * for this tag.
     */
    @Override
    public int getCCFileLength() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCMagicNumber() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCMappingVersion() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCReadAccess() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte getCCWriteAccess() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public int getCCMemorySize() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeNdefMessage(NDEFMsg ndefMsg) throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public NDEFMsg readNdefMessage() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readCCFile() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeCCFile() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeCCFile(byte[] newCCFileBuffer) throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void initEmptyCCFile() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public int getSysFileLength() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
     }

    @Override
    public byte[] readBytes(int iStartAddress, int iSize)
            throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void writeBytes(int iStartAddress, byte[]data) throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readSysFile() throws STException {
        throw new STException(STExceptionCode.NOT_IMPLEMENTED);
    }
}

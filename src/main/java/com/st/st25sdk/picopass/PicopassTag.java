package com.st.st25sdk.picopass;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.command.PicopassCommand;
import com.st.st25sdk.ndef.NDEFMsg;

import java.util.Arrays;

/**
 * PicoPass implementation of an {@link NFCTag}
 */
public class PicopassTag extends NFCTag {

	/**
	 * Command interface used to communicate with the tag
	 */
	protected PicopassCommand mPicopassCmd;

	
	
	/**
	 * Creates an instance of {@link PicopassTag}
	 *
	 * @param rfReaderInterface
	 *            The RF interface/communication layer used to communicate with
	 *            the tag.
	 * @param uid
	 *            The selected tag UID. It must be 8 bytes long.
	 *
	 * @throws STException
	 *             is thrown if the UID is null or not 8 bytes long.
	 */
	public PicopassTag(RFReaderInterface rfReaderInterface, byte[] uid) throws STException {
		super(rfReaderInterface);

		mName        = "Picopass tag";
		mDescription = "Picopass tag";

		// Only an 8-byte UID is accepted; null or any other length throws BAD_PARAMETER before the
		// command object is created.
		if ((uid == null) || (uid.length != 8)) {
			throw new STException(BAD_PARAMETER);
		}

		// Keeps a private copy, so later changes to the caller's array do not alter the stored
		// UID.
		mUid = Arrays.copyOf(uid, uid.length);

		mPicopassCmd = new PicopassCommand(rfReaderInterface);
	}


	/**
	 * Set M1 and M0 bits
	 * @param m1m0bits The 2 LSB bits of this byte are used by read and write commands
	 */
	public void setM1M0Bits(byte m1m0bits) {
		// Only bits 0 and 1 are kept: 0x07 becomes 0x03 and 0xFC becomes 0x00.
		mPicopassCmd.setM1M0Bits((byte)(m1m0bits & 0x03));
	}

	/**
	 * Get M1 and M0 bits
	 * @return The 2 LSB bits
	 */
	public byte getM1M0Bits() {
		return mPicopassCmd.getM1M0Bits();
	}
	
	/**
	 * Read a block from the memory
	 * @param blockAddress The address of the block
	 * @return The bytes contained in the memory at this address
	 * @throws STException 
	 */
	public byte[] readByte(byte blockAddress) throws STException {
		// Despite the name, this reads one whole block; the length of the returned array is set by
		// the command layer.
		return mPicopassCmd.read(blockAddress);
	}
	
	/**
	 * Update a block with a new content
	 * @param blockAddress The address of the block
	 * @param newData The new content of the block
	 * @throws STException 
	 */
	public void update(byte blockAddress, byte newData[]) throws STException {
		// newData is passed on as given; its length is not checked here.
		mPicopassCmd.update(blockAddress, newData);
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
     * for this tag; use readByte and update for block access.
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
	public void writeBytes(int iStartAddress, byte[] data) throws STException {
		throw new STException(STExceptionCode.NOT_IMPLEMENTED);
	}

	@Override
	public byte[] readSysFile() throws STException {
		throw new STException(STExceptionCode.NOT_IMPLEMENTED);
	}
}

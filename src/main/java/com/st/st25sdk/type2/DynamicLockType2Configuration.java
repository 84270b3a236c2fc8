package com.st.st25sdk.type2;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

/**
 * DynamicLock implementation for Type 2 Tag containing configuration parameters.
 * Used by {@link DynamicLockType2} to access the Dynamic Locks memory.
 */

public class DynamicLockType2Configuration {
	int mBytesLockedPerLockBit;  // How many bytes are locked by each lock bit
    int mDlaNbrBytes; // How many bytes in the Dynamic Lock Area
    int mDlaNbrLockBits; // How many Lock bits
    int mDlaFirstByteAddress; // Address of the first byte of the Dynamic Lock Area


	/**
     * Constructor initialize all parameters of the Lock Config
    * @param t2tAreaSize The size of the Type 2 tag area size in bytes.
	 */
    public DynamicLockType2Configuration(int t2tAreaSize) throws STException {

        // Sizes of 48 bytes or less leave no memory for dynamic locks. Example: a size of 144
        // gives (144-48)/8 = 12 lock bits, held in ((12-1)/8)+1 = 2 bytes, with the area starting
        // at 144+16 = 160.
        if ( t2tAreaSize <= DynamicLockType2.STATIC_AREA_USER_MEMORY_MAX_SIZE ) {
            throw new STException(BAD_PARAMETER);
        }

        // Fixed config
		mBytesLockedPerLockBit = 8;

        // Address of the first byte of the Dynamic Lock Area
        mDlaFirstByteAddress = t2tAreaSize + 16;

        // Number of lock bits for the memory beyond the first STATIC_AREA_USER_MEMORY_MAX_SIZE bytes
        mDlaNbrLockBits = (t2tAreaSize - DynamicLockType2.STATIC_AREA_USER_MEMORY_MAX_SIZE)/mBytesLockedPerLockBit;
        // Number of bytes needed for the lock bits
        mDlaNbrBytes = ((mDlaNbrLockBits - 1) / 8) + 1 ;

	}

    /**
     * Compute configuration from Control TLV
     * @param controlTlv The control TLV
     * @throws STException
     */
    public DynamicLockType2Configuration(ControlTlv controlTlv) throws STException {

        // Only a 5-byte TLV of type 1 with a 3-byte value is accepted; any mismatch throws
        // BAD_PARAMETER.
        if(controlTlv.getTlvSize() != 5){
            throw new STException(BAD_PARAMETER);
        }
        if(controlTlv.getType() != 1){
            throw new STException(BAD_PARAMETER);
        }
        if(controlTlv.getLength() != 3){
            throw new STException(BAD_PARAMETER);
        }
        if (controlTlv.getValue().length!=3){
            throw new STException(BAD_PARAMETER);
        }

        // Extract config from control TLV
		byte[] controlValue = controlTlv.getValue();
		// Byte 0 holds the area position: the high nibble counts pages and the low nibble gives
		// the byte offset within that page.
		int majorOffset = ((controlValue[0] & 0xF0) >> 4) & 0XFF;
		int minorOffset = (controlValue[0] & 0x0F);

        mDlaNbrLockBits = controlValue[1] & 0xFF;
		if (mDlaNbrLockBits == 0) {
            // A count byte of 0 means 256 lock bits.
            mDlaNbrLockBits = 256;
		}
		int offsetSize =  controlValue[2] & 0xF;
		if (offsetSize <2 || offsetSize >15){
			throw new STException(BAD_PARAMETER);
		}
		// The high nibble is a power of two: 3 gives 8 bytes per lock bit, 10 gives 1024.
		int bytesLockedPerLBL = ((controlValue[2] & 0xF0) >> 4) & 0xFF; // The power of 2 is BLPLB field!!
		if (bytesLockedPerLBL <2 || bytesLockedPerLBL >10){
			throw new STException(BAD_PARAMETER);
		}
		mBytesLockedPerLockBit = 1 << bytesLockedPerLBL;

        // 256 lock bits give 32 bytes, and 12 give 2.
        mDlaNbrBytes = (mDlaNbrLockBits + 7) / 8;

        int majorOffsetSize = 1 << offsetSize; //NOSONAR   n = 2 pow(v) with v 2 to 15
        // Example: byte 0 = 0x4A with an offset size of 4 gives 4*16 + 10 = 74.
        mDlaFirstByteAddress = majorOffset * majorOffsetSize + minorOffset;
    }

    public int getDlaFirstByteAddress() {
        return mDlaFirstByteAddress;
    }

    public int getDlaNbrBytesLockedPerBit() {
        return mBytesLockedPerLockBit;
    }

    public int getDlaNbrLockBits () {
        return mDlaNbrLockBits;
    }

public int getDlaNbrBytes () {
    return mDlaNbrBytes;
}

}

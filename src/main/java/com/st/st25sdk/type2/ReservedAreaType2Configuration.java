package com.st.st25sdk.type2;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;

import com.st.st25sdk.ControlTlv;
import com.st.st25sdk.STException;

/**
 * Reserved Area implementation for Type 2 Tag containing configuration parameters.
 */

public class ReservedAreaType2Configuration {
	int mRaFirstByteAddress;
    int mRaSize;


	/**
     * Constructor initialize with Control TLv parameters
     *
     * @param memoryControlTlv The object representing the Memory Control TLV
     */
	public  ReservedAreaType2Configuration(ControlTlv memoryControlTlv) throws STException {

		// Only a 5-byte TLV of type 2 with a 3-byte value is accepted; any mismatch throws
		// BAD_PARAMETER.
		if(memoryControlTlv.getTlvSize() != 5){
			throw new STException(BAD_PARAMETER);
		}
		if(memoryControlTlv.getType() != 2) {
			throw new STException(BAD_PARAMETER);
		}
        if(memoryControlTlv.getLength() != 3){
            throw new STException(BAD_PARAMETER);
        }
		if (memoryControlTlv.getValue().length != 3){
			throw new STException(BAD_PARAMETER);
		}

		byte[] memoryControlBytes = memoryControlTlv.getValue();
        int majorOffset = ((memoryControlBytes[0] & 0xF0)>> 4) & 0XFF;
        int minorOffset = (memoryControlBytes[0] & 0x0F);
        int offsetSize =  memoryControlBytes[2] & 0xF;
		if (offsetSize <2 || offsetSize >15){
			throw new STException(BAD_PARAMETER);
		}
        int majorOffsetSize = 1 << offsetSize; //NOSONAR   n = 2 pow(v) with v 2 to 15
		// Example: byte 0 = 0x4A with an offset size of 4 gives 4*16 + 10 = 74.
		mRaFirstByteAddress = majorOffset * majorOffsetSize + minorOffset ;

		mRaSize =  memoryControlBytes[1] & 0xFF;
		// A size byte of 0 means a 256-byte reserved area.
		if (mRaSize == 0) {
			mRaSize = 256;
		}

	}
	
	/*
	 * Get / Set methods
	 */

    public int getRaFirstByteAddress() {
        return mRaFirstByteAddress;
	}

    public int getRaSize() {
        return mRaSize;
	}

}

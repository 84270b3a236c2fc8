package com.st.st25sdk.type2;

import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Type2Command;

/**
 * Type 2 Register implementation
 */
public class STType2Register extends STRegister {

	/**
	 * Command interface used to communicate with the tag
	 */
	protected Type2Command mType2Command;

	/**
	 * The block number containing the tag register
	 */
	protected int mBlockNumber;

	/**
	 * Create an instance of {@link STType2Register}
	 */
	public STType2Register(Type2Command type2Command, int blockNumber, String name, String description,
			RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize){
		super(blockNumber, name, description, registerAccessRights, registerDataSize);
		mType2Command = type2Command;
		mBlockNumber = blockNumber;	
	}

	@Override
	protected int readTagRegisterValue() throws STException {

		//register is read on a block
		byte[] response = mType2Command.readBlocks(mBlockNumber, 1);

		//registerValue is only 32bits register type
		switch (mRegisterDataSize) {
			case REGISTER_DATA_ON_32_BITS:
				// A response of any length other than 4 throws CMD_FAILED with the raw response
				// attached, and the cache state is left unchanged.
				if (response.length != 4) {
					throw new STException(STException.STExceptionCode.CMD_FAILED, response);
				}

				// Byte 0 is the least significant: the bytes 0x01 0x02 0x03 0x04 give 0x04030201.
				mRegisterValue = (Helper.convertByteToUnsignedInt(response[3]) << 24) +
						(Helper.convertByteToUnsignedInt(response[2]) << 16) +
						(Helper.convertByteToUnsignedInt(response[1]) << 8) +
						(Helper.convertByteToUnsignedInt(response[0]));

				// Only a successful 32-bit read marks the cached value as valid.
				mCacheInvalidated = false;

				return mRegisterValue;
			// Other data sizes throw NOT_SUPPORTED, but only after the block has already been read
			// from the tag.
			default:
				throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
		}
	}

	@Override
	protected void writeRegisterValue(int registerValue) throws STException {

		switch (mRegisterDataSize){
			case REGISTER_DATA_ON_32_BITS:
				byte[] registerValueTo04bytes = Helper.reverseByteArray(Helper.convertIntTo4BytesHexaFormat(registerValue));
				boolean allowWriteOfOtpBlocks = false;
				// OTP blocks may be written only for registers declared REGISTER_READ_WRITE_OTP;
				// every other access right passes false.
				if (mRegisterAccessRights == RegisterAccessRights.REGISTER_READ_WRITE_OTP) {
					allowWriteOfOtpBlocks = true;
				}

				//change the register value by writing value on block
				mType2Command.writeBlocks(mBlockNumber, registerValueTo04bytes, allowWriteOfOtpBlocks);
				return;
			default:
				throw new STException(STException.STExceptionCode.NOT_SUPPORTED);	
		}
	}
}

package com.st.st25sdk.type2;

import static com.st.st25sdk.STException.STExceptionCode.BAD_PARAMETER;

import com.st.st25sdk.STException;

/** 
 * This class helps to manage the dynamic locks for Type 2 tag memory.
 * <p>Locks are stored in dynamic lock bits area.
 * Each lock bit protects a range of memory bytes, starting from address 64.
 * The size of each range is given by the {@link DynamicLockType2Configuration}.
 * </p>
 */
public class DynamicLockType2 {

	/**
	 * Lock bit 0 covers the bytes starting at this address; every address-based method rejects
	 * smaller addresses with BAD_PARAMETER.
	 */
	public static final byte FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK = (byte) 64;
    public static final byte STATIC_AREA_MAX_SIZE = (byte) 52;
	/**
	 * Area sizes up to this value leave no bytes for dynamic locks, so
	 * DynamicLockType2Configuration rejects them.
	 */
	public static final byte STATIC_AREA_USER_MEMORY_MAX_SIZE = (byte) 48;

	/**
	 * Configuration of the dynamic lock area
	 */
    DynamicLockType2Configuration mDynamicLockConfig;

	/*
	 * Buffer here corresponds dynamic lock bit area
	 */
	byte[] mDlaBuffer;

	/**
     * Create an instance for Type 2 Tag Dynamic Locks
	 * 
     * @param dynamicLockConfig  Config of the Dynamic Lock for this tag
	 * @param dlaBuffer The dynamic lock bit area content
	 */
    public DynamicLockType2(DynamicLockType2Configuration dynamicLockConfig, byte[] dlaBuffer) {

        mDynamicLockConfig = dynamicLockConfig;
		// The buffer is kept by reference; setDynamicLockBit and setAllDynamicLockBits change it
		// in place and return this same array.
		mDlaBuffer = dlaBuffer;

	}

    /**
     * Get the Dynamic Lock values
     * @return An array containing one entry per lock bit value
     * @throws STException
     */
    public byte[] getDynamicLockBitArray() throws STException {

        // The buffer must hold exactly getDlaNbrBytes bytes. Lock bit i is bit i%8 of byte i/8,
        // starting from the LSB; for example, lock bit 10 is bit 2 of byte 1.
        if(mDlaBuffer != null && mDlaBuffer.length == mDynamicLockConfig.getDlaNbrBytes())

        {
            // Initialize empty array
            byte[] lockBits = new byte[mDynamicLockConfig.getDlaNbrLockBits()];

            // Fill in dynamic lock bit array to return
            for(int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); ++i) {
                // getByte to ubyte and apply AND mask
                lockBits[i] = (byte) (((mDlaBuffer[i/8]& 0xFF) & (1<<(i%8))) >> (i%8));
            }

            return lockBits;
        } else {
            throw new STException(BAD_PARAMETER);
        }
    }

    /**
     * Get the related Dynamic Lock bit value for the given memory address
     * Returned value will be 0 if memory is not locked.
     * @param memAdd The memory address
     * @return The lock bit value (0 = unlocked, 1 = locked)
     * @throws STException
     */
    public byte getDynamicLockBitForMemoryAddress(int memAdd) throws STException {

        if (memAdd < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK) {
            throw new STException(BAD_PARAMETER);
        }

        // The buffer is validated before the address lookup, so a bad buffer throws even for an
        // address inside the lock ranges.
        byte[] dynamicLocks = getDynamicLockBitArray();

        // Compute the corresponding Lock bit number
        int lockBitNumber = getLockBitNumberForMemoryAddress(memAdd);

        // getLockBitNumberForMemoryAddress returns only numbers below getDlaNbrLockBits, so this
        // index is always inside the array.
        return dynamicLocks[lockBitNumber];
    }


    /**
     * Check if the given address is protected
     * @param memAddress The address
     * @return Is the address protected?
     * @throws STException
     */
    public boolean isMemoryAddressLocked(int memAddress ) throws STException {

        return (getDynamicLockBitForMemoryAddress(memAddress) == 1);
    }

    /**
     *  In order to lock a memory address, you need to set corresponding lock bit
     * This will set the given address lock bit. Note that it is address based, so can work for several addresses.
     * If the concerned memory address lock is already set this method will return the same values
     * @param memAdd The memory address 
	 * @return A basic array containing the new dynamic lock bit values for the tag
     * @throws STException Exception
     */
    public byte[] setDynamicLockBit(int memAdd) throws STException {

        // An address past the last lock range throws in the lookup below, before the buffer is
        // touched.
        if (memAdd < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK) {
            throw new STException(BAD_PARAMETER);
        }

        // Compute dynamic lock bit matching the address range
        int lockBitNumber = getLockBitNumberForMemoryAddress(memAdd);


        // Update the corresponding bit
        mDlaBuffer[lockBitNumber/8] |= (1<< (lockBitNumber%8));

        // The bit is set directly in mDlaBuffer and is never cleared, so setting it again for the
        // same range returns the same values.
        return mDlaBuffer;

    }

    /**
     *  Method to set all dynamic locks : to set the same access condition on entire tag user memory at once.
     *  Using  such locks is convenient to secure in written mode for example the entire tag memory
     * @return An basic array containing the new dynamic lock bit values for the tag
     * @throws STException Exception
     */
    public byte[] setAllDynamicLockBits() throws STException {

        if (mDlaBuffer == null || (mDlaBuffer.length != mDynamicLockConfig.getDlaNbrBytes())) {
            throw new STException(BAD_PARAMETER);
        }

        // Set all corresponding bit in bg array
        for (int j = 0; j < mDynamicLockConfig.getDlaNbrLockBits(); j++ ) {
            // Only the configured bits are set: with 10 lock bits, byte 0 becomes 0xFF, and only
            // bits 0 and 1 of byte 1 change.
            mDlaBuffer[j/8] |= (1<< (j%8));
        }

        return mDlaBuffer;
    }

    /**
     * Check if all lock bits are set to 1
     *
     * @return True if all dynamic lock bits are set to 1, False if not
     * @throws STException
     */
    public boolean areAllDynamicLockBitsSet() throws STException {

        // Every configured lock bit must be 1; any unused high bits of the last byte are ignored.
        if (mDlaBuffer != null && mDlaBuffer.length == mDynamicLockConfig.getDlaNbrBytes()) {
            // Check each lock bit
            for (int j = 0; j < mDynamicLockConfig.getDlaNbrLockBits(); j++) {
                            // getByte to ubyte and apply AND mask
                if (((mDlaBuffer[j / 8] & 0xFF) & (1 << (j % 8))) != (1 << (j % 8))) {
                    // Found a bit that is not set, so they are not all set
                    return false;
                }
            }
            // No unset dynamic lock bits, so all bits are set
            return true;
        }else{
            throw new STException(BAD_PARAMETER);
        }
    }

    /**
     * Get the number of the lock bit protecting the given memory address
     * @param memAdd memory address for which you want to know the lock bit number protecting it
     * @return The lock bit number
     * @throws STException Exception
     */
    public int getLockBitNumberForMemoryAddress(int memAdd) throws STException {

        if (memAdd < FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK) {
            throw new STException(BAD_PARAMETER);
        }

        // We have to find which lock protects this address
        // Depending on dynamic lock configuration
        for (int i = 0; i < mDynamicLockConfig.getDlaNbrLockBits(); i++) {
            // The ranges are contiguous and ascending from address 64, so the first match is the
            // only one.
            if((memAdd >= getStartAddressRangeForLockBit(i)) && (memAdd <= getEndAddressRangeForLockBit(i)) ) {
                // We found the lock bit
                return i;
            }
        }

        // Reached only for addresses beyond the last lock bit's range.
        throw new STException(BAD_PARAMETER);

    }

    /**
     * Get the start user memory address for this lock bit to be applied.
     * This may depend on the Lock Bit Bytes Lock and User Memory Size configuration of the tag
     * @param i The lock bit number
     * @return the start address to be managed by lock bit number i on this tag
     */
    public int getStartAddressRangeForLockBit(int i) {
        // With 8 bytes per lock bit, lock bit 3 starts at 64 + 3*8 = 88.
        return FIRST_MEM_ADD_MANAGED_BY_DYNAMIC_LOCK + i * mDynamicLockConfig.getDlaNbrBytesLockedPerBit();
	}

    /**
     * Get the end user memory address for this lock bit to be applied. This may depend on the Lock Bit Bytes Lock
     * and User Memory Size configuration of the tag
     * @param i The lock bit number.
     * @return The end address to be managed by lock bit number i on this tag
     */
    public int getEndAddressRangeForLockBit(int i) {
        // The end address is inclusive: lock bit 3 with 8 bytes per bit covers 88 to 95.
        return this.getStartAddressRangeForLockBit(i) + mDynamicLockConfig.getDlaNbrBytesLockedPerBit()-1;
    }

	/*
	 * Get / Set methods
	 */

    public void setDlaBuffer(byte[] dlaBuffer) {
		// The length is not checked here; the read methods check it on every call.
		this.mDlaBuffer = dlaBuffer;
	}

	public byte[] getDlaBuffer() {
		return mDlaBuffer;
	}
}

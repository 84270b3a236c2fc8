/*
 * Models one 32-bit READ_WRITE_OTP register that holds a system byte and two static lock bytes.
 * The factory builds it with fixed name, description and access settings. The constructor
 * registers one-byte field masks, and every accessor finds its field by name through
 * getRegisterField, so names given to setLockBit, isLockBitSet or setLockByte must be ones
 * registered here.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterSysBlockAndStaticLocks extends STType2Register {

    public static ST25TNRegisterSysBlockAndStaticLocks newInstance(Type2Command type2Command, int blockNumber) {
        String registerName = "SysBlockAndStaticLocks";
        String registerContentDescription =   "Bits [31:24] : STATLOCK_1\n" +
                "Bits [23:16] : STATLOCK_0\n" +
                "Bits [15:8]  : SYSBLOCK\n" +
                "Bits [7:0]   : BCC\n";

        return new ST25TNRegisterSysBlockAndStaticLocks(type2Command, blockNumber,
                registerName,
                registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE_OTP,
                RegisterDataSize.REGISTER_DATA_ON_32_BITS);
    }

    public ST25TNRegisterSysBlockAndStaticLocks(Type2Command type2Command, int RegisterAddressInByte, String registerName, String registerContentDescription, RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        super(type2Command, RegisterAddressInByte, registerName, registerContentDescription, registerAccessRights, registerDataSize);

        // Only bits 31:8 get fields; the BCC byte in bits 7:0, listed in the description, gets
        // none.
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                add(new STRegisterField("SYSBLOCK",     "SysBlock\n",      0xFF00));
                add(new STRegisterField("STATLOCK_0",   "StatLock_0\n",    0xFF0000));
                add(new STRegisterField("STATLOCK_1",   "StatLock_1\n",    0xFF000000));
            }
        });
    }

    /**
     * The index must lie in 0..7 to stay inside one byte; 1 << bit builds the single-bit value
     * that goes to the OTP write, so bit 0 gives 0x01 and bit 7 gives 0x80.
     */
    public void setLockBit(String fieldName, int bit) throws STException {

        if ((bit < 0) || (bit > 0x07)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int fieldValue = 1 << bit;
        getRegisterField(fieldName).setOtpValue(fieldValue);
    }

    /**
     * After the range check, the bit is isolated by a right shift and & 0x01; for a field value of
     * 0x80 and bit 7, (0x80 >> 7) & 1 = 1, so true.
     */
    public boolean isLockBitSet(String fieldName, int bit) throws STException {

        boolean isLockBitSet;
        if ((bit < 0) || (bit > 0x07)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }
        int fieldValue = getRegisterField(fieldName).getValue();
        fieldValue = (fieldValue >> bit) & 0x01;

        isLockBitSet = (fieldValue == 1);
        return isLockBitSet;
    }

    /**
     * Sends the full lock pattern to the OTP write at once instead of one bit at a time.
     */
    public void setLockByte(String fieldName, byte lockPattern) throws STException {

        getRegisterField(fieldName).setOtpValue(lockPattern);
    }

    /**
     * Get the context of the System Block and Static Locks register : SysBlock
     *
     * @return SysBlock.
     * @throws STException
     */
    public byte getSysBlock() throws STException {
        // Masking with 0xFF before the byte cast keeps only the low eight bits of the field value.
        return (byte)(getRegisterField("SYSBLOCK").getValue() & 0xFF);
    }


    /**
     * Get the context of the System Block and Static Locks register : StatLock0
     *
     * @return StatLock0 register.
     * @throws STException
     */
    public byte getStatLock0() throws STException {
        return (byte)(getRegisterField("STATLOCK_0").getValue() & 0xFF);
    }

    /**
     * Get the context of the System Block and Static Locks register : StatLock1
     *
     * @return StatLock1 register.
     * @throws STException
     */
    public byte getStatLock1() throws STException {
        return (byte)(getRegisterField("STATLOCK_1").getValue() & 0xFF);
    }
}

/*
 * Models one 32-bit register of READ_WRITE_OTP access, split into four one-byte lock fields. The
 * factory fills in name, description and access settings, and the constructor registers each field
 * mask with the base class. Lock bits are written by field name through setLockBit or setLockByte
 * and read through isLockBitSet or the byte getters, so any name passed in must match one
 * registered here.
 */
package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

public class ST25TNRegisterDynAndSysLocks extends STType2Register {

    public static ST25TNRegisterDynAndSysLocks newInstance(Type2Command type2Command, int blockNumber) {
        String registerName = "DynAndSysLock";
        String registerContentDescription =   "Bits [31:24] : SysLock\n" +
                "Bits [23:16] : DynLock2\n" +
                "Bits [15:8]  : DynLock1\n" +
                "Bits [7:0]   : DynLock0\n";

        return new ST25TNRegisterDynAndSysLocks(type2Command, blockNumber,
                registerName,
                registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE_OTP,
                RegisterDataSize.REGISTER_DATA_ON_32_BITS);
    }

    public ST25TNRegisterDynAndSysLocks(Type2Command type2Command, int RegisterAddressInByte, String registerName, String registerContentDescription, RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        super(type2Command, RegisterAddressInByte, registerName, registerContentDescription, registerAccessRights, registerDataSize);

        // Each mask selects one byte of the 32-bit value, from 0xFF for bits 7:0 up to 0xFF000000
        // for bits 31:24, in line with the description text.
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                add(new STRegisterField("DYNLOCK_0", "DynLock0\n", 0xFF));
                add(new STRegisterField("DYNLOCK_1", "DynLock1\n", 0xFF00));
                add(new STRegisterField("DYNLOCK_2", "DynLock2\n", 0xFF0000));
                add(new STRegisterField("SYSLOCK",   "SysLock\n",  0xFF000000));
            }
        });
    }

    /**
     * Bit indexes outside 0..7 are rejected because every field is one byte wide; the value handed
     * to the OTP write has only the chosen bit set, so bit 5 gives 0x20.
     */
    public void setLockBit(String fieldName, int bit) throws STException {

        if ((bit < 0) || (bit > 0x07)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        }

        int fieldValue = 1 << bit;
        getRegisterField(fieldName).setOtpValue(fieldValue);
    }

    /**
     * Applies the same 0..7 check as setLockBit, then shifts and masks: a field value of 0x28 with
     * bit 3 gives (0x28 >> 3) & 1 = 1, so true.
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
     * The whole 8-bit pattern goes to the OTP write path in one call, with no range check.
     */
    public void setLockByte(String fieldName, byte lockPattern) throws STException {

        getRegisterField(fieldName).setOtpValue(lockPattern);
    }

    // 4 Registers Content
    /**
     * Get the context of the Dynamic and System Lock register : DynLock0
     *
     * @return DynLock0 register.
     * @throws STException
     */
    public byte getDynLock0() throws STException {
        // The & 0xFF keeps the low eight bits before narrowing to byte, so values of 0x80 and
        // above come back negative.
        return (byte)(getRegisterField("DYNLOCK_0").getValue() & 0xFF);
    }

    /**
     * Get the context of the Dynamic and System Lock register : DynLock1
     *
     * @return DynLock1 register.
     * @throws STException
     */
    public byte getDynLock1() throws STException {
        return (byte)(getRegisterField("DYNLOCK_1").getValue() & 0xFF);
    }

    /**
     * Get the context of the Dynamic and System Lock register : DynLock2
     *
     * @return DynLock2.
     * @throws STException
     */
    public byte getDynLock2() throws STException {
        return (byte)(getRegisterField("DYNLOCK_2").getValue() & 0xFF);
    }

    /**
     * Get the context of the Dynamic and System Lock registers : SysLock
     *
     * @return SysLock.
     * @throws STException
     */
    public byte getSysLock() throws STException {
        return (byte)(getRegisterField("SYSLOCK").getValue() & 0xFF);
    }

}

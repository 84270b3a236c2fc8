// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tag register made of named bit fields. A field's value is read from the tag when the cached
 * register value is invalid, and written to the tag at once (read-modify-write of the register).
 */
public abstract class STRegister {

    public enum RegisterAccessRights {
        REGISTER_READ_ONLY,
        REGISTER_READ_WRITE,
        REGISTER_READ_WRITE_OTP
    }

    public enum RegisterDataSize {
        REGISTER_DATA_ON_8_BITS,
        REGISTER_DATA_ON_16_BITS,
        REGISTER_DATA_ON_32_BITS
    }

    protected int mRegisterAddress;
    protected RegisterAccessRights mRegisterAccessRights;
    protected RegisterDataSize mRegisterDataSize;
    protected int mRegisterValue;
    protected boolean mCacheInvalidated = true;
    private final Map<String, STRegisterField> mFields = new HashMap<>();

    /**
     * This stub drops the register name and content description, while the SDK's STRegister keeps
     * them and hands them back through its getters.
     */
    public STRegister(int registerAddress, String registerName, String registerContentDescription,
            RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        mRegisterAddress = registerAddress;
        mRegisterAccessRights = registerAccessRights;
        mRegisterDataSize = registerDataSize;
    }

    /** Reads the register from the tag; sets mRegisterValue and clears mCacheInvalidated. */
    protected abstract int readTagRegisterValue() throws STException;

    /** Writes the whole register to the tag. */
    protected abstract void writeRegisterValue(int registerValue) throws STException;

    protected int getRegisterValue() throws STException {
        if (mCacheInvalidated) readTagRegisterValue();
        return mRegisterValue;
    }

    /** Fields whose name repeats (such as "RFU") keep the first one under that name. */
    protected void createFieldHash(List<STRegisterField> fields) {
        for (STRegisterField field : fields) {
            if (!mFields.containsKey(field.getName())) mFields.put(field.getName(), field);
        }
    }

    public STRegisterField getRegisterField(String fieldName) throws STException {
        STRegisterField field = mFields.get(fieldName);
        if (field == null) throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        return field;
    }

    /** A bit field of the register; values are shifted down to bit 0. */
    public class STRegisterField {
        private final String mName;
        private final int mMask;

        public STRegisterField(String name, String description, int mask) {
            mName = name;
            mMask = mask;
        }

        public String getName() {
            return mName;
        }

        public int getValue() throws STException {
            return (getRegisterValue() & mMask) >>> Integer.numberOfTrailingZeros(mMask);
        }

        public void setValue(int value) throws STException {
            int shifted = (value << Integer.numberOfTrailingZeros(mMask)) & mMask;
            write((getRegisterValue() & ~mMask) | shifted);
        }

        /** For one-time-programmable bits: the given bits are set, and no bit is ever cleared. */
        public void setOtpValue(int value) throws STException {
            int shifted = (value << Integer.numberOfTrailingZeros(mMask)) & mMask;
            write(getRegisterValue() | shifted);
        }

        private void write(int registerValue) throws STException {
            writeRegisterValue(registerValue);
            mRegisterValue = registerValue;
        }
    }
}

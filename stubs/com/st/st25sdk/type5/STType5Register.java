// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.type5;

import com.st.st25sdk.STException;
import com.st.st25sdk.STRegister;
import com.st.st25sdk.command.Iso15693CustomCommand;

/** A configuration register of an ISO 15693 tag, read and written with the custom commands. */
public class STType5Register extends STRegister {
    protected Iso15693CustomCommand mIso15693CustomCommand;
    protected int mParameterGroupSelector;

    public STType5Register(Iso15693CustomCommand iso15693CustomCommand, int registerAddress, int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights registerAccessRights,
            RegisterDataSize registerDataSize) {
        super(registerAddress, registerName, registerContentDescription, registerAccessRights, registerDataSize);
        mIso15693CustomCommand = iso15693CustomCommand;
        mParameterGroupSelector = parameterGroupSelector;
    }

    private int sizeInBytes() throws STException {
        switch (mRegisterDataSize) {
            case REGISTER_DATA_ON_8_BITS: return 1;
            case REGISTER_DATA_ON_16_BITS: return 2;
            default: throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
        }
    }

    @Override
    protected int readTagRegisterValue() throws STException {
        byte[] value = mIso15693CustomCommand.readConfig(mParameterGroupSelector, mRegisterAddress, sizeInBytes());
        int registerValue = 0;
        for (int i = value.length - 1; i >= 0; i--) registerValue = (registerValue << 8) | (value[i] & 0xFF);
        mRegisterValue = registerValue;
        mCacheInvalidated = false;
        return mRegisterValue;
    }

    @Override
    protected void writeRegisterValue(int registerValue) throws STException {
        byte[] value = new byte[sizeInBytes()];
        for (int i = 0; i < value.length; i++) value[i] = (byte) (registerValue >> (8 * i));
        mIso15693CustomCommand.writeConfig(mParameterGroupSelector, mRegisterAddress, value);
    }
}

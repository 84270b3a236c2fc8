package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/** ST25TVC (ISO15693) register AfiProtection */
public class ST25TVCRegisterAfiProtection extends STType5Register {
    /**
     * Factory for this register: address 0x08, parameter group 0x00, one byte wide, readable and
     * writable.
     */
    public static ST25TVCRegisterAfiProtection newInstance(Iso15693CustomCommand customCmd) {
        String registerName = "AfiProtection";
        String registerContentDescription = "Protects the WriteAFI and LockAFI commands with the AREA1 security session";
        return new ST25TVCRegisterAfiProtection(customCmd, 0x08, 0x00, registerName,
                registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    /**
     * Register Constructor
     * all registers implements this constructor.
     *
     * @param customCmd              the CustomCmd object
     * @param registerAddress        address of the register
     * @param parameterGroupSelector identifies the feature set related to item identified by registerAddress
     * @param registerName           register name
     * @param registerContentDescription  register details
     * @param mAccessRights          performs the register rights
     * @param registerDataSize       size of the content
     */
    public ST25TVCRegisterAfiProtection(Iso15693CustomCommand customCmd, int registerAddress, int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights mAccessRights,
            RegisterDataSize registerDataSize) {
        super(customCmd, registerAddress, parameterGroupSelector, registerName, registerContentDescription,
                mAccessRights, registerDataSize);

        // AFI_PROT is bit 0 (0x01), and the other seven bits (0xFE) are RFU. The field names are
        // the keys used by getRegisterField below, so renaming one breaks the accessors.
        ArrayList<STRegisterField> fields = new ArrayList<STRegisterField>();
        fields.add(new STRegisterField("AFI_PROT",
                "0: WriteAFI and LockAFI commands are independent from AREA1 security session (default).\r\n"
                        + "1: WriteAFI and LockAFI commands fail when AREA1 security session is closed.",
                (int) 0x01));

        fields.add(new STRegisterField("RFU", "Reserved for Future Use", (int) 0xFE));

        createFieldHash(fields);
    }

    /* Check if AFI is Protected */
    public boolean isAfiProtected() throws STException {
        // The result is compared with 0x01, so this relies on getValue returning the field value
        // shifted down to bit 0.
        return (getRegisterField("AFI_PROT").getValue() == 0x01);
    }

    /* Enable or disable the AFI protection by the AREA1 security session */
    public void setAfiProtected(boolean afiProtected) throws STException {
        int value;

        // Writing 1 makes WriteAFI and LockAFI fail while the AREA1 session is closed. Writing 0
        // restores the default.
        if (afiProtected) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("AFI_PROT").setValue(value);
    }
}

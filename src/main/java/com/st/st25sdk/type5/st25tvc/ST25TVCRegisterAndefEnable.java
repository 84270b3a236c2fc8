package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/** ST25TVC (ISO15693) register AndefEnable */
public class ST25TVCRegisterAndefEnable extends STType5Register {
    /**
     * This register shares address 0x04 with AndefConfig. Group selector 0x00 selects this
     * one-byte enable register.
     */
    public static ST25TVCRegisterAndefEnable newInstance(Iso15693CustomCommand customCmd) {
        String registerName = "AndefEnable";
        String registerContentDescription = "Bits [7:1] : RFU\nBit [0] : ANDEF_EN\n";
        return new ST25TVCRegisterAndefEnable(customCmd, 0x04, 0x00, registerName, registerContentDescription,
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
    public ST25TVCRegisterAndefEnable(Iso15693CustomCommand customCmd, int registerAddress, int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights mAccessRights,
            RegisterDataSize registerDataSize) {
        super(customCmd, registerAddress, parameterGroupSelector, registerName, registerContentDescription,
                mAccessRights, registerDataSize);

        // Only bit 0 (ANDEF_EN) has a meaning. Bits 7 to 1 (0xFE) are RFU, as the description
        // string states.
        ArrayList<STRegisterField> fields = new ArrayList<STRegisterField>();
        fields.add(new STRegisterField("ANDEF_EN", "ANDEF enable\n", (int) 0x01));
        fields.add(new STRegisterField("RFU", "Reserved for Future Use", (int) 0xFE));

        createFieldHash(fields);
    }

    /** checks if the ANDEF is enabled */
    public boolean isAndefEnabled() throws STException {
        // The result is compared with 0x01, so this relies on getValue returning the bit shifted
        // down to bit 0.
        return (getRegisterField("ANDEF_EN").getValue() == 0x01);
    }

    /**
     * Writes only ANDEF_EN. What the ANDEF contains and where it starts are set in the AndefConfig
     * register.
     */
    public void enableAndef(boolean isAndefEnabled) throws STException {
        int value;

        if (isAndefEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_EN").setValue(value);
    }
}

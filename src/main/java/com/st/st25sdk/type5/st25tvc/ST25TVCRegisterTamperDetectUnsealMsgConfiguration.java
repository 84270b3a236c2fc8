/*
 * Models one 16-bit read-write register whose only field is TD_UNSEAL_MSG, accessed through an ISO
 * 15693 custom-command object. newInstance fixes the addresses and text, and the constructor
 * forwards them to STType5Register and builds the named field table that the getter and setter
 * use.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterTamperDetectUnsealMsgConfiguration extends STType5Register
{
    public static ST25TVCRegisterTamperDetectUnsealMsgConfiguration newInstance(Iso15693CustomCommand ro)
    {
        String registerName = "TamperDetectUnsealMsg";
        String registerContentDescription =
                "Bits [15:0] : TD_UNSEAL_MSG\n";

        // Register address 3, parameter address 2. The seal and reseal registers sit at the same
        // register address with parameter addresses 1 and 3.
        return new ST25TVCRegisterTamperDetectUnsealMsgConfiguration(ro,
                3,
                2, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectUnsealMsgConfiguration(Iso15693CustomCommand ro, int registerAddress,
            int registerParameterAddress, String registerName, String registerContentDescription,
            RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize)
    {
        super(ro, registerAddress, registerParameterAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // Reset register fields hash
        createFieldHash(new ArrayList<STRegisterField>()
        {
            {
                // The 0xFFFF mask gives this field all 16 bits.
                add(new STRegisterField("TD_UNSEAL_MSG", "TD_UNSEAL_MSG\n",
                        0xFFFF));
            }
        });
    }

    public int getTdUnsealMsg() throws STException
    {
        // The field name here must match the one passed to createFieldHash.
        STRegisterField tdUnsealMsgField = this.getRegisterField("TD_UNSEAL_MSG");
        return tdUnsealMsgField.getValue();
    }

    public void setTdUnsealMsg(int tdUnsealMessage) throws STException
    {
        // Masking keeps the low 16 bits only, for example 0x20001 is stored as 0x0001.
        this.getRegisterField("TD_UNSEAL_MSG").setValue(tdUnsealMessage & 0xFFFF);
    }
}

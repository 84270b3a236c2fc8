/*
 * Models one 16-bit read-write register holding the single field TD_SEAL_MSG, sent over an ISO
 * 15693 custom-command object. newInstance supplies the addresses and metadata, and the
 * constructor hands them to STType5Register and registers the field by name for the getter and
 * setter.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterTamperDetectSealMsgConfiguration extends STType5Register
{
    public static ST25TVCRegisterTamperDetectSealMsgConfiguration newInstance(Iso15693CustomCommand ro)
    {
        String registerName = "TamperDetectSealMsg";
        String registerContentDescription =
                "Bits [15:0] : TD_SEAL_MSG\n";

        // Parameter address 1 under register address 3. Reseal and unseal use the same register
        // address with parameter addresses 3 and 2.
        return new ST25TVCRegisterTamperDetectSealMsgConfiguration(ro,
                3,
                1, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectSealMsgConfiguration(Iso15693CustomCommand ro, int registerAddress,
            int registerParameterAddress, String registerName, String registerContentDescription,
            RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize)
    {
        super(ro, registerAddress, registerParameterAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // Reset register fields hash
        createFieldHash(new ArrayList<STRegisterField>()
        {
            {
                // With mask 0xFFFF, this one field covers the whole 16-bit register.
                add(new STRegisterField("TD_SEAL_MSG", "TD_SEAL_MSG\n", 0xFFFF));
            }
        });
    }

    public int getTdSealMsg() throws STException
    {
        // The lookup key must equal the name registered in the constructor.
        STRegisterField tdSealMsgField = this.getRegisterField("TD_SEAL_MSG");
        return tdSealMsgField.getValue();
    }

    public void setTdSealMsg(int tdSealMessage) throws STException
    {
        // The value is masked to 16 bits first, so 0x1ABCD becomes 0xABCD and -1 becomes 0xFFFF.
        this.getRegisterField("TD_SEAL_MSG").setValue(tdSealMessage & 0xFFFF);
    }
}

/*
 * Models one 16-bit read-write register whose whole width is the single field TD_RESEAL_MSG,
 * reached through an ISO 15693 custom-command object. newInstance fixes the addresses and
 * metadata, and the constructor passes them to STType5Register and builds the field table that the
 * getter and setter look up by name.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterTamperDetectResealMsgConfiguration extends STType5Register
{
    public static ST25TVCRegisterTamperDetectResealMsgConfiguration newInstance(Iso15693CustomCommand ro)
    {
        String registerName = "TamperDetectResealMsg";
        String registerContentDescription =
                "Bits [15:0] : TD_RESEAL_MSG\n";

        // Register address 3 with parameter address 3. The seal and unseal message registers share
        // register address 3 and use parameter addresses 1 and 2, so only the parameter address
        // tells the three apart.
        return new ST25TVCRegisterTamperDetectResealMsgConfiguration(ro,
                3,
                3, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_16_BITS);
    }

    public ST25TVCRegisterTamperDetectResealMsgConfiguration(Iso15693CustomCommand ro, int registerAddress,
            int registerParameterAddress, String registerName, String registerContentDescription,
            RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize)
    {
        super(ro, registerAddress, registerParameterAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // Reset register fields hash
        createFieldHash(new ArrayList<STRegisterField>()
        {
            {
                // Mask 0xFFFF makes this field span all 16 bits of the register.
                add(new STRegisterField("TD_RESEAL_MSG", "TD_RESEAL_MSG\n",
                        0xFFFF));
            }
        });
    }

    public int getTdResealMsg() throws STException
    {
        // This name must match the string given to createFieldHash in the constructor.
        STRegisterField tdResealMsgField = this.getRegisterField("TD_RESEAL_MSG");
        return tdResealMsgField.getValue();
    }

    public void setTdResealMsg(int tdResealMessage) throws STException
    {
        // Only the low 16 bits are kept, so 0x12345 is stored as 0x2345 and -1 as 0xFFFF.
        this.getRegisterField("TD_RESEAL_MSG").setValue(tdResealMessage & 0xFFFF);
    }
}

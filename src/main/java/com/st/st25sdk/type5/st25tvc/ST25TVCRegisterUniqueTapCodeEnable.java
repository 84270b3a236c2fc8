/*
 * Models an 8-bit read-write register at register address 2, parameter address 0, split into a
 * one-bit UTC_CFG field and a seven-bit RFU field. The constructor registers both fields by name,
 * and isUniqueTapCodeEnabled and enableUniqueTapCode go through UTC_CFG alone.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

public class ST25TVCRegisterUniqueTapCodeEnable extends STType5Register
{
    public static ST25TVCRegisterUniqueTapCodeEnable newInstance(Iso15693CustomCommand ro)
    {
        String registerName = "UniqueTapCodeEnabled";
        String registerContentDescription =
                "Bits [7:1] : RFU\n" +
                        "Bit [0] : UTC_CFG\n";

        // Register address 2 with parameter address 0, 8 bits wide, unlike the 16-bit message
        // registers at address 3.
        return new ST25TVCRegisterUniqueTapCodeEnable(ro, 2,
                0, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_8_BITS);
    }

    public ST25TVCRegisterUniqueTapCodeEnable(Iso15693CustomCommand ro, int registerAddress,
            int registerParameterAddress, String registerName, String registerContentDescription,
            RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize)
    {
        super(ro, registerAddress, registerParameterAddress, registerName, registerContentDescription,
                registerAccessRights, registerDataSize);

        // Reset register fields hash
        createFieldHash(new ArrayList<STRegisterField>()
        {
            {
                // Mask 0x01 selects bit 0 only.
                add(new STRegisterField("UTC_CFG", "Unique Tap Code enabled\n", 0x01));
                // 0xFE covers bits 7 to 1, so the two masks together fill the byte without
                // overlapping.
                add(new STRegisterField("RFU", "Reserved for Future Use", 0xFE));
            }
        });
    }

    /* ---
     * Public methods
     * --------------- */

    public boolean isUniqueTapCodeEnabled() throws STException
    {
        STRegisterField utcField = this.getRegisterField("UTC_CFG");
        // Only a field value of exactly 1 counts as enabled. Any other value, such as 0, gives
        // false.
        return (utcField.getValue() == 1 ? true : false);
    }

    public void enableUniqueTapCode(boolean enable) throws STException
    {
        int value = (enable ? 1 : 0);
        // Writes only to UTC_CFG, so this method does not set the RFU bits.
        this.getRegisterField("UTC_CFG").setValue(value);
    }
}

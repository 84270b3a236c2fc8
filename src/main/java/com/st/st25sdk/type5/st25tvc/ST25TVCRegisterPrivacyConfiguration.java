/*
 * Models the 8-bit PrivacyConfig register at address 0x05 with selector 0x00, which holds the
 * untraceable-mode default setting and two disable flags. The constructor names the fields by
 * mask: a two-bit UNTR_DFT in bits 0 and 1, DIS_INV at bit 2, DIS_KILL at bit 3, and RFU above
 * them. The flag methods write 1 for true and 0 for false. The default-setting methods translate
 * between the UntraceableModeDefaultSettings enum and the UNTR_DFT values 0 to 3.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.UntraceableModeInterface;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/** ST25TVC (ISO15693) register PrivacyConfig */
public class ST25TVCRegisterPrivacyConfiguration extends STType5Register {
    public static ST25TVCRegisterPrivacyConfiguration newInstance(Iso15693CustomCommand customCmd) {
        String registerName = "PrivacyConfig";
        String registerContentDescription = "Defines Privacy behaviour";
        return new ST25TVCRegisterPrivacyConfiguration(customCmd, 0x05, 0x00, registerName, registerContentDescription,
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
    public ST25TVCRegisterPrivacyConfiguration(Iso15693CustomCommand customCmd, int registerAddress,
            int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights mAccessRights,
            RegisterDataSize registerDataSize) {
        super(customCmd, registerAddress, parameterGroupSelector, registerName, registerContentDescription,
                mAccessRights, registerDataSize);

        ArrayList<STRegisterField> fields = new ArrayList<STRegisterField>();

        fields.add(new STRegisterField("UNTR_DFT", "Untraceable mode default settings\n", (int) 0x03));
        fields.add(new STRegisterField("DIS_INV",
                "0: Untraceable but responds to Inventory commands with a generic ID\n" +
                        "1: Disable the Inventory response of the tag in Untraceable Mode",
                (int) 0x04));
        fields.add(new STRegisterField("DIS_KILL", "1: Kill feature is disabled\n", (int) 0x08));
        fields.add(new STRegisterField("RFU", "Reserved for Future Use", (int) 0xF0));

        createFieldHash(fields);
    }

    /** checks if the Inventory response is disabled in Untraceable Mode */
    public boolean isUntraceableInventoryDisabled() throws STException {
        // True only when DIS_INV reads exactly 0x01, which the field description says means the
        // tag does not answer Inventory in Untraceable Mode; 0 means it answers with a generic ID.
        return (getRegisterField("DIS_INV").getValue() == 0x01);
    }

    /**
     * Whatever the parameter name connectInventory suggests, true writes 1, which the field
     * description says disables the Inventory response; false writes 0 and keeps the generic-ID
     * response.
     */
    public void disableUntraceableInventory(boolean connectInventory) throws STException {
        int value;

        if (connectInventory) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("DIS_INV").setValue(value);
    }

    public boolean isKillDisabled() throws STException {
        return (getRegisterField("DIS_KILL").getValue() == 0x01);
    }

    /**
     * True writes 1, which the field description says disables the Kill feature; false writes 0.
     */
    public void disableKill(boolean disableKill) throws STException {
        int value;

        if (disableKill) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("DIS_KILL").setValue(value);
    }

    /**
     * Values 1, 2 and 3 map to the three enabled settings, and anything else, including 0, falls
     * to PRIVACY_BY_DEFAULT_DISABLED, so the switch itself never fails on an unexpected value.
     */
    public UntraceableModeInterface.UntraceableModeDefaultSettings getUntraceableModeDefaultSetting()
            throws STException {
        int value = getRegisterField("UNTR_DFT").getValue();
        UntraceableModeInterface.UntraceableModeDefaultSettings mode;

        switch (value) {
            case 0x01:
                mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED;
                break;

            case 0x02:
                mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED;
                break;

            case 0x03:
                mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN;
                break;

            default:
                mode = UntraceableModeInterface.UntraceableModeDefaultSettings.PRIVACY_BY_DEFAULT_DISABLED;
                break;
        }

        return mode;
    }

    /**
     * Inverse of the getter: for example, PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN
     * writes 3, which the getter maps back to the same constant.
     */
    public void setUntraceableModeDefaultSetting(
            UntraceableModeInterface.UntraceableModeDefaultSettings untraceableModeDefaultSettings)
            throws STException {
        int value;
        // Switching on a null enum throws NullPointerException before any field is written;
        // PRIVACY_BY_DEFAULT_DISABLED and any unlisted constant both write 0.
        switch (untraceableModeDefaultSettings) {
            case PRIVACY_BY_DEFAULT_ENABLED:
                value = 0x01;
                break;
            case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED:
                value = 0x02;
                break;
            case PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN:
                value = 0x03;
                break;
            case PRIVACY_BY_DEFAULT_DISABLED:
            default:
                value = 0x00;
        }

        getRegisterField("UNTR_DFT").setValue(value);
    }

}

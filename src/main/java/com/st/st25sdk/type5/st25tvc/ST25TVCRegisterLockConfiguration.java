/*
 * Models the 16-bit LockConfig register at address 0xFF with selector 0x00 and READ_WRITE_OTP
 * access rights. The constructor maps one lock bit per feature: AREA1, AREA2, unique tap code,
 * tamper detect, ANDEF and privacy sit in the low byte, and AFI protection sits at bit 8. Each
 * feature has a getter that tests its bit against 0x01 and a lock method that writes 1 through
 * setOtpValue rather than setValue. No method in the class writes 0 to any lock bit.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/** ST25TVC (ISO15693) register LockConfig */
public class ST25TVCRegisterLockConfiguration extends STType5Register {
    public static ST25TVCRegisterLockConfiguration newInstance(Iso15693CustomCommand customCmd) {
        String registerName = "LockConfig";
        String registerContentDescription = "Lock mechanism. It can be set separately for each feature ID";
        // Uses REGISTER_READ_WRITE_OTP, unlike the READ_WRITE rights of the other ST25TVC
        // registers here; the lock methods pair with it by writing through setOtpValue.
        return new ST25TVCRegisterLockConfiguration(customCmd, 0xFF, 0x00, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE_OTP, RegisterDataSize.REGISTER_DATA_ON_16_BITS);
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
    public ST25TVCRegisterLockConfiguration(Iso15693CustomCommand customCmd, int registerAddress, int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights mAccessRights,
            RegisterDataSize registerDataSize) {
        super(customCmd, registerAddress, parameterGroupSelector, registerName, registerContentDescription,
                mAccessRights, registerDataSize);

        // LCK_AFIP sits at 0x100 in the upper byte, which is why the register is declared with
        // 16-bit data; bits 6, 7 and 9 to 15 are RFU.
        ArrayList<STRegisterField> fields = new ArrayList<STRegisterField>();
        fields.add(new STRegisterField("LCK_A1", "1: AREA1 configuration is locked\n", (int) 0x01));
        fields.add(new STRegisterField("LCK_A2", "1: AREA2 configuration is locked", (int) 0x02));
        fields.add(new STRegisterField("LCK_UTC", "1: UNIQUE TAP CODE configuration is locked\n", (int) 0x04));
        fields.add(new STRegisterField("LCK_TD", "1: TAMPER DETECT configuration is locked\n", (int) 0x08));
        fields.add(new STRegisterField("LCK_ANDEF", "1: ANDEF configuration is locked\n", (int) 0x10));
        fields.add(new STRegisterField("LCK_PRIV", "1: PRIVACY configuration is locked\n", (int) 0x20));
        fields.add(new STRegisterField("RFU", "RFU", (int) 0x40));
        fields.add(new STRegisterField("RFU", "RFU", (int) 0x80));
        fields.add(new STRegisterField("LCK_AFIP", "1: AFI PROTECTION configuration is locked",
                (int) 0x100));
        fields.add(new STRegisterField("RFU", "RFU", (int) 0xFE00));

        createFieldHash(fields);
    }

    /**
     * True only when the LCK_AFIP bit reads exactly 0x01; the other lock getters below apply the
     * same rule to their own bits.
     */
    public boolean isAfiProtectionConfLocked() throws STException {
        return (getRegisterField("LCK_AFIP").getValue() == 0x01);
    }

    /**
     * Takes no argument and only ever writes 1, via setOtpValue, matching the OTP access rights
     * given in newInstance; the other lock methods below do the same for their own bits.
     */
    public void lockAfiProtectionConf() throws STException {
        getRegisterField("LCK_AFIP").setOtpValue(0x01);
    }

    public boolean isPrivConfLocked() throws STException {
        return (getRegisterField("LCK_PRIV").getValue() == 0x01);
    }

    public void lockPrivConf() throws STException {
        getRegisterField("LCK_PRIV").setOtpValue(0x01);
    }

    public boolean isAndefConfLocked() throws STException {
        return (getRegisterField("LCK_ANDEF").getValue() == 0x01);
    }

    public void lockAndefConf() throws STException {
        getRegisterField("LCK_ANDEF").setOtpValue(0x01);
    }

    public boolean isTdConfLocked() throws STException {
        return (getRegisterField("LCK_TD").getValue() == 0x01);
    }

    public void lockTdConf() throws STException {
        getRegisterField("LCK_TD").setOtpValue(0x01);
    }

    public boolean isUniqueTapCodeConfLocked() throws STException {
        return (getRegisterField("LCK_UTC").getValue() == 0x01);
    }

    public void lockUniqueTapCodeConf() throws STException {
        getRegisterField("LCK_UTC").setOtpValue(0x01);
    }

    public boolean isArea2ConfLocked() throws STException {
        return (getRegisterField("LCK_A2").getValue() == 0x01);
    }

    public void lockArea2Conf() throws STException {
        getRegisterField("LCK_A2").setOtpValue(0x01);
    }

    public boolean isArea1ConfLocked() throws STException {
        return (getRegisterField("LCK_A1").getValue() == 0x01);
    }

    /**
     * AREA1 uses bit 0 (mask 0x01), the lowest bit of the register.
     */
    public void lockArea1Conf() throws STException {
        getRegisterField("LCK_A1").setOtpValue(0x01);
    }
}

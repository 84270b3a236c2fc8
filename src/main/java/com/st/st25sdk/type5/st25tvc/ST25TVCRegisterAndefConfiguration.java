/*
 * Models a 16-bit ANDEF configuration register at address 0x04 with parameter group selector 0x01,
 * next to AndefEnable, which uses the same address with selector 0x00. The constructor splits the
 * value into named bit fields by mask, and every accessor then reads or writes one field by name
 * through getRegisterField. Five single-bit flags choose what is added to the ANDEF URI. The top
 * two bits of the low byte and the whole high byte give the start position, which
 * setStartAddressInBytes and getStartAddressInBytes convert to and from a byte address using
 * four-byte blocks.
 */
package com.st.st25sdk.type5.st25tvc;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import com.st.st25sdk.type5.STType5Register;

import java.util.ArrayList;

/** ST25TVC (ISO15693) register AndefConfig */
public class ST25TVCRegisterAndefConfiguration extends STType5Register {

    public static ST25TVCRegisterAndefConfiguration newInstance(Iso15693CustomCommand customCmd) {
        String registerName = "AndefConfig";
        String registerContentDescription = "Augmented NDEF Configuration register.\r\nSets various parameters to be included in the ANDEF data, as well as its physical location in EEPROM";
        return new ST25TVCRegisterAndefConfiguration(customCmd, 0x04, 0x01, registerName, registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE, RegisterDataSize.REGISTER_DATA_ON_16_BITS);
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
    public ST25TVCRegisterAndefConfiguration(Iso15693CustomCommand customCmd, int registerAddress, int parameterGroupSelector,
            String registerName, String registerContentDescription, RegisterAccessRights mAccessRights,
            RegisterDataSize registerDataSize) {
        super(customCmd, registerAddress, parameterGroupSelector, registerName, registerContentDescription,
                mAccessRights, registerDataSize);

        // The masks do not overlap and together cover all 16 bits: bits 0 to 5 are flags (bit 3 is
        // RFU), 0xC0 holds a two-bit byte offset from 0 to 3, and 0xFF00 holds an eight-bit block
        // number.
        ArrayList<STRegisterField> fields = new ArrayList<STRegisterField>();
        fields.add(new STRegisterField("ANDEF_UID_EN", "1: UID is added to the ANDEF URI", (int) 0x01));
        fields.add(new STRegisterField("ANDEF_CUS_EN", "1: Custom data is added to the ANDEF URI", (int) 0x02));
        fields.add(new STRegisterField("ANDEF_UTC_EN", "1: Unique Tap Code is added to the ANDEF URI", (int) 0x04));
        fields.add(new STRegisterField("RFU", "RFU", (int) 0x08));
        fields.add(new STRegisterField("ANDEF_TD_EN", "1: Tamper Detected message is added to the ANDEF URI", (int) 0x10));
        fields.add(new STRegisterField("ANDEF_SEP_EN", "1: ANDEF separator is enabled", (int) 0x20));
        fields.add(new STRegisterField("ANDEF_BYTE", "ANDEF Byte position within ANDEF_BLOCK\n", (int) 0xC0));
        fields.add(new STRegisterField("ANDEF_BLOCK", "ANDEF Block address where the ANDEF starts\n", (int) 0xFF00));

        // The field names registered here are the keys that every later getRegisterField call
        // looks up, so renaming a field here requires changing the matching string in its
        // accessors.
        createFieldHash(fields);
    }

    /** checks if the UID is added to the ANDEF URI */
    public boolean isUidEnabled() throws STException {
        // True only when the field reads exactly 0x01; any other value gives false, and the other
        // flag getters below use the same test.
        return (getRegisterField("ANDEF_UID_EN").getValue() == 0x01);
    }

    /**
     * Writes 1 for true and 0 for false into ANDEF_UID_EN; the other enable methods below follow
     * the same pattern for their own bit.
     */
    public void enableUid(boolean isUidEnabled) throws STException {
        int value;

        if (isUidEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_UID_EN").setValue(value);
    }

    public boolean isCustomMsgEnabled() throws STException {
        return (getRegisterField("ANDEF_CUS_EN").getValue() == 0x01);
    }

    public void enableCustomMsg(boolean isCustomMsgEnabled) throws STException {
        int value;

        if (isCustomMsgEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_CUS_EN").setValue(value);
    }

    public boolean isUniqueTapCodeEnabled() throws STException {
        return (getRegisterField("ANDEF_UTC_EN").getValue() == 0x01);
    }

    public void enableUniqueTapCode(boolean isUniqueTapCodeEnabled) throws STException {
        int value;

        if (isUniqueTapCodeEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_UTC_EN").setValue(value);
    }

    public boolean isTamperDetectMsgEnabled() throws STException {
        return (getRegisterField("ANDEF_TD_EN").getValue() == 0x01);
    }

    public void enableTamperDetection(boolean isTamperDetectionEnabled) throws STException {
        int value;

        if (isTamperDetectionEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_TD_EN").setValue(value);
    }

    public boolean isSeparatorEnabled() throws STException {
        return (getRegisterField("ANDEF_SEP_EN").getValue() == 0x01);
    }

    public void enableSeparator(boolean isSeparatorEnabled) throws STException {
        int value;

        if (isSeparatorEnabled) {
            value = 0x01;
        } else {
            value = 0x00;
        }

        getRegisterField("ANDEF_SEP_EN").setValue(value);
    }

    /**
     * Sets only the block part of the start position; setStartAddressInBytes sets the block and
     * the offset together.
     */
    public void setBlockAddress(byte ANDEFBlock) throws STException {
        getRegisterField("ANDEF_BLOCK").setValue(ANDEFBlock);
    }

    public byte getBlockAddress() throws STException {
        return (byte) (getRegisterField("ANDEF_BLOCK").getValue());
    }

    /**
     * The offset field is two bits wide, so only the values 0 to 3 fit, one for each byte of a
     * four-byte block.
     */
    public void setByteOffset(byte ANDEFByte) throws STException {
        getRegisterField("ANDEF_BYTE").setValue(ANDEFByte);
    }

    public byte getByteOffset() throws STException {
        return (byte) (getRegisterField("ANDEF_BYTE").getValue());
    }

    /**
     * Splits a byte address into a four-byte block number and an offset inside that block, writing
     * the block first. For example, 10 gives block 10 / 4 = 2 and offset 10 % 4 = 2.
     */
    public void setStartAddressInBytes(int startAddress) throws STException {
        byte ANDEFBlock = (byte) (startAddress / 4);
        getRegisterField("ANDEF_BLOCK").setValue(ANDEFBlock);

        byte ANDEFByte = (byte) (startAddress % 4);
        getRegisterField("ANDEF_BYTE").setValue(ANDEFByte);
    }

    /**
     * Reverses setStartAddressInBytes by computing block times four plus offset, so block 2 with
     * offset 2 gives 2 * 4 + 2 = 10.
     */
    public int getStartAddressInBytes() throws STException {
        byte ANDEFBlock = (byte) getRegisterField("ANDEF_BLOCK").getValue();
        byte ANDEFByte = (byte) getRegisterField("ANDEF_BYTE").getValue();

        return (ANDEFBlock * 4) + ANDEFByte;
    }
}

package com.st.st25sdk.type2.st25tn;

import com.st.st25sdk.STException;
import com.st.st25sdk.command.Type2Command;
import com.st.st25sdk.type2.STType2Register;

import java.util.ArrayList;

/**
 * Wraps the 32-bit ANDEF_CFG register. Only four fields are named, and the RFU bits between them
 * have no field.
 */
public class ST25TNRegisterAndefConfiguration extends STType2Register {

    /**
     * blockNumber is passed on as the constructor's RegisterAddressInByte argument. The register
     * is read-write with 32-bit data.
     */
    public static ST25TNRegisterAndefConfiguration newInstance(Type2Command type2Command, int blockNumber) {
        String registerName = "ANDEF_CFG";
        String registerContentDescription = "Bits [31:16] : RFU\n" +
                "Bits [15:14] : ANDEF_BYTE\n" +
                "Bits [13:11] : RFU\n" +
                "Bit  [10]    : ANDEF_UTC_EN\n" +
                "Bit  [9]     : RFU\n" +
                "Bit  [8]     : ANDEF_CUSTOM_EN\n" +
                "Bits [7:6]   : RFU\n" +
                "Bits [5:0]   : ANDEF_BLOCK\n";

        return new ST25TNRegisterAndefConfiguration(type2Command, blockNumber,
                registerName,
                registerContentDescription,
                RegisterAccessRights.REGISTER_READ_WRITE,
                RegisterDataSize.REGISTER_DATA_ON_32_BITS);
    }

    public ST25TNRegisterAndefConfiguration(Type2Command type2Command, int RegisterAddressInByte, String registerName, String registerContentDescription, RegisterAccessRights registerAccessRights, RegisterDataSize registerDataSize) {
        super(type2Command, RegisterAddressInByte, registerName, registerContentDescription, registerAccessRights, registerDataSize);

        // Each mask must cover the bits listed in the description: 0x3F is bits 5:0, 0x100 is bit
        // 8, 0x400 is bit 10 and 0xC000 is bits 15:14. These names are the keys the getters and
        // setters below look up.
        createFieldHash(new ArrayList<STRegisterField>() {
            {
                add(new STRegisterField("ANDEF_BLOCK",          "Block Number for the beginning of the ANDEF context\n",                                   0x3F));
                add(new STRegisterField("ANDEF_CUSTOM_EN",      "Indicates if ANDEF_CUSTOM_MSG is appended in ANDEF message\n",                            0x100));
                add(new STRegisterField("ANDEF_UTC_EN",         "Indicates if ANDEF Unique Tap Code is appended in ANDEF message\n",                       0x400));
                add(new STRegisterField("ANDEF_BYTE",           "Byte number into ANDEF_BLOCK for the beginning of the ANDEF context\n",                   0xC000));}
        });
    }

    // 4 Registers Content
    /**
     * Get the context of the ANDEF Configuration register : AndefBlock
     *
     * @return Block Number for the beginning of the ANDEF context.
     * @throws STException
     */
    public byte getAndefBlock() throws STException {
        // The field is six bits wide, so the byte cast keeps every value from 0 to 63 unchanged.
        return (byte) getRegisterField("ANDEF_BLOCK").getValue();
    }

    /**
     * Set the context of the ANDEF Configuration register : AndefBlock
     *
     * @param value Block Number for the beginning of the ANDEF context.
     * @throws STException
     */
    public void setAndefBlock(byte value) throws STException {
        getRegisterField("ANDEF_BLOCK").setValue(value);
    }

    /**
     * Get the context of the ANDEF Configuration register : AndefCustomEnable
     *
     * @return Indicates if ANDEF_CUSTOM_MSG is appended in ANDEF message.
     * @throws STException
     */
    public boolean isAndefCustomMsgEnabled() throws STException {
        int fieldValue = getRegisterField("ANDEF_CUSTOM_EN").getValue();

        // Compared with 1 and not with the mask 0x100, so this relies on getValue returning the
        // field shifted down to bit 0.
        return (fieldValue == 1);
    }

    /**
     * Set the context of the ANDEF Configuration register : AndefCustomEnable
     *
     * @param enable true to append ANDEF_CUSTOM_MSG in ANDEF
     * @throws STException
     */
    public void enableAndefCustomMsg(boolean enable) throws STException {

        // Only 0 or 1 is passed, one bit wide like the mask 0x100.
        int fieldValue = enable ? 1: 0;
        getRegisterField("ANDEF_CUSTOM_EN").setValue(fieldValue);
    }

    /**
     * Get the context of the ANDEF Configuration register : AndefUniqueTapCode
     *
     * @return Indicates if ANDEF Unique Tap Code is appended in ANDEF message.
     * @throws STException
     */
    public boolean isUniqueTapCodeEnabled() throws STException {
        int fieldValue = getRegisterField("ANDEF_UTC_EN").getValue();

        // Same rule as the custom flag: bit 10 is expected back as 0 or 1.
        return (fieldValue == 1);
    }

    /**
     * Set the context of the ANDEF Configuration register : AndefUniqueTapCode
     *
     * @param enable true to append ANDEF Unique Tap Code in ANDEF
     * @throws STException
     */
    public void enableUniqueTapCode(boolean enable) throws STException {

        int fieldValue = enable ? 1: 0;
        getRegisterField("ANDEF_UTC_EN").setValue(fieldValue);
    }

    /**
     * Get the context of the ANDEF Configuration register : AndefByte
     *
     * @return Byte number into ANDEF_BLOCK for the beginning of the ANDEF context.
     * @throws STException
     */
    public byte getAndefByte() throws STException {
        // Two-bit field, so only 0 to 3 can come back.
        return (byte) getRegisterField("ANDEF_BYTE").getValue();
    }

    /**
     * Set the context of the ANDEF Configuration register : AndefByte
     *
     * @param value Byte number into ANDEF_BLOCK for the beginning of the ANDEF context
     * @throws STException
     */
    public void setAndefByte(byte value) throws STException {
        getRegisterField("ANDEF_BYTE").setValue(value);
    }}

// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import java.util.Arrays;

/**
 * ISO/IEC 15693 custom commands of ST's tags (manufacturer code 02h), sent non-addressed at the
 * high data rate. A request is [flags, command, 02h, parameters]; an answer [flags, data] where
 * the error flag (bit 0) puts an error code in place of the data.
 */
public class Iso15693CustomCommand {
    public static final byte ISO15693_FLAGS = 0x02;
    public static final byte ISO15693_ERROR_FLAG = 0x01;
    public static final byte ST_MANUFACTURER_CODE = 0x02;
    public static final byte ISO15693_CUSTOM_ST_CMD_READ_CONFIG = (byte) 0xA0;
    public static final byte ISO15693_CUSTOM_ST_CMD_WRITE_CONFIG = (byte) 0xA1;
    public static final byte ISO15693_CUSTOM_ST_CMD_WRITE_MSG = (byte) 0xAA;
    public static final byte ISO15693_CUSTOM_ST_CMD_READ_MSG_LENGTH = (byte) 0xAB;
    public static final byte ISO15693_CUSTOM_ST_CMD_READ_MSG = (byte) 0xAC;
    public static final byte ISO15693_CUSTOM_ST_CMD_READ_DYN_CONFIG = (byte) 0xAD;
    public static final byte ISO15693_CUSTOM_ST_CMD_WRITE_DYN_CONFIG = (byte) 0xAE;

    private final RFReaderInterface mReaderInterface;

    public Iso15693CustomCommand(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    private byte[] send(String name, byte cmd, byte... params) throws STException {
        byte[] frame = new byte[3 + params.length];
        frame[0] = ISO15693_FLAGS;
        frame[1] = cmd;
        frame[2] = ST_MANUFACTURER_CODE;
        System.arraycopy(params, 0, frame, 3, params.length);
        byte[] answer = mReaderInterface.transceive(null, name, frame);
        if (answer == null || answer.length == 0 || (answer[0] & ISO15693_ERROR_FLAG) != 0) {
            throw new STException(STException.STExceptionCode.CMD_FAILED, answer);
        }
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    /** Reads a configuration register of [size] bytes (LSB first) in a parameter group. */
    public byte[] readConfig(int parameterGroupSelector, int registerAddress, int size) throws STException {
        byte[] value = send("readConfig", ISO15693_CUSTOM_ST_CMD_READ_CONFIG, (byte) parameterGroupSelector, (byte) registerAddress);
        if (value.length != size) throw new STException(STException.STExceptionCode.CMD_FAILED, value);
        return value;
    }

    public void writeConfig(int parameterGroupSelector, int registerAddress, byte[] value) throws STException {
        byte[] params = new byte[2 + value.length];
        params[0] = (byte) parameterGroupSelector;
        params[1] = (byte) registerAddress;
        System.arraycopy(value, 0, params, 2, value.length);
        send("writeConfig", ISO15693_CUSTOM_ST_CMD_WRITE_CONFIG, params);
    }

    public byte readDynConfig(int registerAddress) throws STException {
        return send("readDynConfig", ISO15693_CUSTOM_ST_CMD_READ_DYN_CONFIG, (byte) registerAddress)[0];
    }

    public void writeDynConfig(int registerAddress, byte value) throws STException {
        send("writeDynConfig", ISO15693_CUSTOM_ST_CMD_WRITE_DYN_CONFIG, (byte) registerAddress, value);
    }

    /** Puts a message of 1 to 256 bytes in the mailbox. */
    public void writeMsg(byte[] message) throws STException {
        byte[] params = new byte[1 + message.length];
        params[0] = (byte) (message.length - 1);
        System.arraycopy(message, 0, params, 1, message.length);
        send("writeMsg", ISO15693_CUSTOM_ST_CMD_WRITE_MSG, params);
    }

    public int readMsgLength() throws STException {
        return (send("readMsgLength", ISO15693_CUSTOM_ST_CMD_READ_MSG_LENGTH)[0] & 0xFF) + 1;
    }

    public byte[] readMsg(int pointer, int nbBytes) throws STException {
        return send("readMsg", ISO15693_CUSTOM_ST_CMD_READ_MSG, (byte) pointer, (byte) (nbBytes - 1));
    }
}

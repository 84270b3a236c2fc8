// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.type5.st25dv;

import com.st.st25sdk.NFCTag;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso15693CustomCommand;
import java.util.Arrays;

/**
 * An ST25DV dynamic tag and its mailbox (fast transfer mode), shared between the RF side (the
 * phone) and the host (the MCU wired to the tag). The mailbox state is the dynamic register
 * MB_CTRL_Dyn.
 */
public class ST25DVTag extends NFCTag {
    public static final int MB_CTRL_DYN_REGISTER_ADDRESS = 0x0D;
    public static final byte MB_EN = 0x01;
    public static final byte HOST_PUT_MSG = 0x02;
    public static final byte RF_PUT_MSG = 0x04;

    private final Iso15693CustomCommand mIso15693CustomCommand;

    public ST25DVTag(RFReaderInterface readerInterface, byte[] uid) {
        super(readerInterface);
        mName = "ST25DV";
        mDescription = "ST25DV dynamic NFC tag with fast transfer mode";
        mUid = Arrays.copyOf(uid, uid.length);
        mIso15693CustomCommand = new Iso15693CustomCommand(readerInterface);
    }

    /** Turns the mailbox on; it starts empty. */
    public void enableMailbox() throws STException {
        mIso15693CustomCommand.writeDynConfig(MB_CTRL_DYN_REGISTER_ADDRESS, MB_EN);
    }

    /** The MB_CTRL_Dyn register: MB_EN, HOST_PUT_MSG, RF_PUT_MSG. */
    public int readMailboxControl() throws STException {
        return mIso15693CustomCommand.readDynConfig(MB_CTRL_DYN_REGISTER_ADDRESS) & 0xFF;
    }

    public void writeMailboxMessage(byte[] message) throws STException {
        mIso15693CustomCommand.writeMsg(message);
    }

    /** Reads the host's message, which frees the mailbox. */
    public byte[] readMailboxMessage() throws STException {
        return mIso15693CustomCommand.readMsg(0, mIso15693CustomCommand.readMsgLength());
    }
}

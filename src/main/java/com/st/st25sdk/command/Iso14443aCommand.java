package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 * Implementation of ISO14443-A commands.
 *
 */
public class Iso14443aCommand implements Iso14443aCommandInterface{

    /**
     * Tells the reader how to frame each command. Short frames and anticollision frames go out
     * without CRC; the others get a two-byte CRC.
     */
    public enum iso14443aFrameMode{
        ISO14443A_TYPE4A_STANDARD_FRAME,    //using standard frame for type4a tag with two-byte CRC
        ISO14443A_STANDARD_FRAME,           //using standard frame with two-byte CRC
        ISO14443A_7BIT_SHORT_FRAME,         //using 7bits short frame without CRC
        ISO14443A_NOCRC_FRAME             //using frame without necessary CRC
    }
    /*
     * ISO14443-A commands frame definition
     */
    public static final byte ISO14443A_CMD_REQA = (byte)0x26;
    public static final byte ISO14443A_CMD_WUPA = (byte)0x52;
    public static final byte ISO14443A_CMD_HLTA = (byte)0x50;
    public static final byte ISO14443A_CMD_RATS = (byte)0xE0;
    public static final byte ISO14443A_CMD_PPS  = (byte)0xD0;
    public static final byte ISO14443A_CMD_ANTICOLLISION1 = (byte)0x93;
    public static final byte ISO14443A_CMD_ANTICOLLISION2 = (byte)0x95;
    public static final byte ISO14443A_CMD_ANTICOLLISION3 = (byte)0x97;
    /**
     * SELECT uses the same codes as ANTICOLLISION at each cascade level. Only the second byte
     * (NVB) tells them apart: 0x20 for anticollision, 0x70 for select.
     */
    public static final byte ISO14443A_CMD_SELECT1 = (byte)0x93;
    public static final byte ISO14443A_CMD_SELECT2 = (byte)0x95;
    public static final byte ISO14443A_CMD_SELECT3 = (byte)0x97;
    public static final byte ISO14443A_CMD_DESELECT = (byte)0xC2;

    /*
     * Store frame format type details to be used for the command.
     */
    protected iso14443aFrameMode mFrameMode;

    /*
     * RFReader handler to send/receive data to/from tag.
     */
    protected RFReaderInterface mReaderInterface;

    /*
     * Constructor
     */
    public Iso14443aCommand(RFReaderInterface RFReader) {
        // The reader is not checked for null. With a null reader every command ends in CMD_FAILED,
        // because the NullPointerException is caught along with all other exceptions.
        super();
        this.mReaderInterface = RFReader;
    }

    /*
     * REQA command.
     */
    @Override
    public byte[] reqA() throws STException {
        /*
         * REQA command must be sent using Short Frame Mode. Only 7 bits
         * of the 8-bit value are transmitted
         */
        final String commandName = "reqa";
        final byte[] ATQAfTagFrame;
        byte[] frame = new byte[] { ISO14443A_CMD_REQA };

        // Any exception from the reader is replaced by CMD_FAILED, including an STException that
        // carries a more specific code. Callers therefore see one error code for every failure.
        try {
            ATQAfTagFrame = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATQAfTagFrame;
    }

    /*
     * WUPA command.
     */
    @Override
    public byte[] wupA() throws STException {
        /*
         * WUPA command is like REQA but generates Wake Up signal instead of Request signal
         */
        final String commandName = "wupa";
        final byte[] ATQAfTagFrame;
        byte[] frame = new byte[] { ISO14443A_CMD_WUPA };

        try {
            ATQAfTagFrame = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_7BIT_SHORT_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATQAfTagFrame;
    }

    /*
     * HLTA command.
     */
    @Override
    public void hltA() throws STException {
        /*
         * HLTA command is used to bring card to Halt state
         */
        final String commandName = "hlta";
        // HLTA is 0x50 followed by a zero byte, sent with CRC.
        byte[] frame = new byte[]{ISO14443A_CMD_HLTA, (byte)0x00};

        try {
            mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
    }

    /*
     * RATS command, fsdi is used to set FSD value, cid to set CID value
     */
    @Override
    public byte[] rats(byte fsdi, byte cid) throws STException {
        final String commandName = "rats";
        final byte[] ATSFrame;
        //combine FSDI and CID
        byte param = (byte)((fsdi & 0x0F) << 4 | (cid & 0x0F));
        // Only the low nibble of each argument is kept. Example: fsdi 0x08 and cid 0x01 give the
        // parameter byte 0x81.
        byte[] frame = new byte[]{ISO14443A_CMD_RATS, (byte)param};

        try {
            ATSFrame = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATSFrame;
    }

    /*
     * RATS command, FSDI and CID both contained in param.
     */
    @Override
    public byte[] rats(byte param) throws STException {
        final String commandName = "rats";
        final byte[] ATSFrame;
        // The byte is sent unchanged, so the caller must already put FSDI in the high nibble and
        // CID in the low nibble.
        byte[] frame = new byte[]{ISO14443A_CMD_RATS, (byte)(param & 0xFF)};

        try {
            ATSFrame = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATSFrame;
    }

    @Override
    public byte[] pps(byte cid, byte[] ppsParams) throws STException {
        final String commandName = "pps";
        byte[] frame = new byte[ppsParams.length+1];
        final byte[] PPSFrame;
        // This byte equals ISO14443A_CMD_PPS with the CID in the low nibble. Example: cid 0x02
        // gives 0xD2, so ppsParams {0x11} make the frame D2 11. ppsParams must not be null.
        frame[0] = (byte)(0xD0|(cid&0xF));//PPSS byte carrying the CID
        System.arraycopy(ppsParams, 0, frame, 1, ppsParams.length);

        try {
            PPSFrame = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return PPSFrame;
    }

    /*
     * ANTICOLLISION1 command.
     */
    @Override
    public byte[] anticollision1() throws STException {
        final String commandName = "anticol1";
        final byte[] anticollisionResponse;
        // NVB 0x20 means two bytes are sent and no UID bits are known, so each tag answers with
        // its whole UID block and BCC. That answer has no CRC, hence the no-CRC frame mode.
        byte[] frame = new byte[]{ISO14443A_CMD_ANTICOLLISION1, (byte)0x20};

        try {                                                                                           //NO_CRC
            anticollisionResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return anticollisionResponse;
    }

    /*
     * ANTICOLLISION2 command.
     */
    @Override
    public byte[] anticollision2() throws STException {
        final String commandName = "anticol2";
        final byte[] anticollisionResponse;
        byte[] frame = new byte[]{ISO14443A_CMD_ANTICOLLISION2, (byte)0x20};

        try {                                                                                           //NO_CRC
            anticollisionResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return anticollisionResponse;
    }

    /*
     * ANTICOLLISION3 command.
     */
    @Override
    public byte[] anticollision3() throws STException {
        final String commandName = "anticol3";
        final byte[] anticollisionResponse;
        byte[] frame = new byte[]{ISO14443A_CMD_ANTICOLLISION3, (byte)0x20};

        try {                                                                                           //NO_CRC
            anticollisionResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_NOCRC_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return anticollisionResponse;
    }

    /*
     * SELECT1 command.
     */
    @Override
    public byte[] select1(byte[] data) throws STException {
        final String commandName = "select1";
        final byte[] selectResponse;
        //param = 0x70 for select command
        byte[] frame = new byte[2 + data.length];
        // data must be the 4 UID bytes of this cascade level followed by their BCC, so that 2 + 5
        // = 7 bytes match the NVB of 0x70.
        frame[0] = ISO14443A_CMD_SELECT1;
        frame[1] = 0x70;
        System.arraycopy(data, 0, frame, 2, data.length);

        try {
            selectResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return selectResponse;
    }

    /*
     * SELECT2 command.
     */
    @Override
    public byte[] select2(byte[] data) throws STException {
        final String commandName = "select2";
        final byte[] selectResponse;
        //param = 0x70 for select command
        byte[] frame = new byte[2 + data.length];
        frame[0] = ISO14443A_CMD_SELECT2;
        frame[1] = 0x70;
        System.arraycopy(data, 0, frame, 2, data.length);

        try {
            selectResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return selectResponse;
    }

    /*
     * SELECT3 command.
     */
    @Override
    public byte[] select3(byte[] data) throws STException {
        final String commandName = "select3";
        final byte[] selectResponse;
        //param = 0x70 for select command
        byte[] frame = new byte[2 + data.length];
        frame[0] = ISO14443A_CMD_SELECT3;
        frame[1] = 0x70;
        System.arraycopy(data, 0, frame, 2, data.length);

        try {
            selectResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return selectResponse;
    }

    /*
     * DESELECT command.
     */
    @Override
    public byte[] deselect() throws STException {
        final String commandName = "deselectA";
        final byte[] DeselectResponse;
        byte[] frame = new byte[]{ISO14443A_CMD_DESELECT};

        try {
            DeselectResponse = mReaderInterface.transceive(iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return DeselectResponse;
    }

    /*
     * Select ISO14443A tag.
     */
    @Override
    public byte[] iso14443aSelectTag(byte[] uid) throws STException {
        // Walks the cascade levels for a 4, 7 or 10-byte UID and returns the answer to the last
        // SELECT sent. selectCmd and UID are reused at every level and fully rewritten each time.
        byte[] selectCmd = new byte[5];
        byte[] UID = new byte[4];
        byte[] ACpicc;
        final byte cascade_tag = (byte) 0x88;

        try{
            // A failed WUPA is ignored. The SELECT sequence runs anyway, and its errors are the
            // ones thrown.
            wupA();//wakeup tag
        }
        catch (STException e) {
            //do nothing
        }
        //for every uid size, select1 command is used first.
        if(uid.length == 4) {//for single size uid
            System.arraycopy(uid, 0, UID, 0, 4);
        }
        else {//for double/triple size uid, select1 command used with CT+UID0+UID1+UID2
            // Any length other than 4 takes this path. Fewer than 3 bytes throw
            // IndexOutOfBoundsException, and lengths other than 7 or 10 stop after SELECT1.
            UID[0] = cascade_tag;
            System.arraycopy(uid, 0, UID, 1, 3);
        }
        System.arraycopy(UID, 0, selectCmd, 0, 4);
        // Example: CT 0x88 with UID bytes 0x04 0x12 0x34 gives BCC 0x88^0x04^0x12^0x34 = 0xAA.
        selectCmd[4] = selectCmdBccCalculation(UID);
        ACpicc = select1(selectCmd);
        //for double size uid, select2 command used with UID3+UID4+UID5+UID6
        if(uid.length == 7) {
            System.arraycopy(uid, 3, UID, 0, 4);
            System.arraycopy(UID, 0, selectCmd, 0, 4);
            selectCmd[4] = selectCmdBccCalculation(UID);
            ACpicc = select2(selectCmd);
        }
        //for triple size uid, select2 command used with CT+UID3+UID4+UID5
        else if(uid.length == 10) {
            UID[0] = cascade_tag;
            System.arraycopy(uid, 3, UID, 1, 3);
            System.arraycopy(UID, 0, selectCmd, 0, 4);
            selectCmd[4] = selectCmdBccCalculation(UID);
            // The SELECT2 answer is dropped because a triple-size UID ends at SELECT3, and that
            // answer is the one returned.
            select2(selectCmd);
        }
        //for triple size uid, select3 command used with UID6+UID7+UID8+UID9
        if(uid.length == 10) {
            System.arraycopy(uid, 6, UID, 0, 4);
            System.arraycopy(UID, 0, selectCmd, 0, 4);
            selectCmd[4] = selectCmdBccCalculation(UID);
            ACpicc = select3(selectCmd);
        }

        return ACpicc;
    }

    /*
     * Select ISO14443A tag, then send RATS.
     */
    @Override
    public byte[] iso14443aSelectTag(byte[] uid, byte fsdi) throws STException {
        // fsdi goes to the one-byte rats, so it is the whole RATS parameter (FSDI in the high
        // nibble, CID in the low nibble), not a bare FSDI. The SELECT answer is discarded.
        iso14443aSelectTag(uid);
        return rats(fsdi);
    }

    /*
     * Select ISO14443A tag, send RATS then PPS.
     */
    @Override
    public byte[] iso14443aSelectTag(byte[] uid, byte fsdi, byte ppsCid, byte[] ppsParams) throws STException {
        byte ats[] = iso14443aSelectTag(uid, fsdi);
        byte pps[] = pps(ppsCid, ppsParams);
        // The ATS comes first; the PPS answer starts at index ats.length.
        byte[] atsPPS = new byte[ats.length+pps.length];
        System.arraycopy(ats, 0, atsPPS, 0, ats.length);
        System.arraycopy(pps, 0, atsPPS, ats.length, pps.length);
        return atsPPS;
    }

    //FOR select commands
    //BCC calculated by XORing all the given bytes
    private byte selectCmdBccCalculation(byte[] uid) throws STException {
        // Called with the 4-byte block of one cascade level. An empty array gives 0.
        byte bcc = 0;
        if(uid == null) throw new STException(STException.STExceptionCode.BAD_PARAMETER);
        for(int i = 0; i < uid.length; i++) {
            bcc ^= uid[i];
        }
        return bcc;
    }

}

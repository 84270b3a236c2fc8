/*
 * Builds ISO14443-B command frames and sends each through the reader's transceive call with the
 * standard B frame mode; any exception from the reader becomes an STException with CMD_FAILED. The
 * selection and anticollision routines share one scan pattern: a WUPB, then slot markers 1 to 15,
 * each reply accepted only if it is longer than five bytes and starts with 0x50, with bytes 1 to 4
 * taken as the PUPI. Selection sends ATTRIB as soon as the wanted PUPI is seen, while
 * anticollision collects every PUPI found. During the scan, no-response and tag-not-in-field
 * errors are skipped, and any other error is rethrown.
 */
package com.st.st25sdk.command;

import static com.st.st25sdk.STException.STExceptionCode.CMD_FAILED;

import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of ISO14443-B commands.
 *
 */
public class Iso14443bCommand implements Iso14443bCommandInterface{


    /**
     * Only one mode exists, so every B command in this class except deselect passes this value to
     * transceive.
     */
    public enum iso14443bFrameMode{
        ISO14443B_STANDARD_FRAME,               //standard frame with two-byte CRC
    }
    /*
     * ISO14443-B commands frame definition
     */
    public static final byte ISO14443B_CMD_REQB_WUPB = (byte)0x05;

    //slot marker start from 1-F
    public static final byte ISO14443B_CMD_SLOT_MARKER = (byte)0x05;
    //first byte of AtQB response frame
    public static final byte ISO14443B_ATQB_1ST_RESPONSE_BYTE = (byte)0x50;
    /**
     * Same byte value as the ATQB first-byte constant above; the scan routines use that constant
     * to recognise replies.
     */
    public static final byte ISO14443B_CMD_HLTB = (byte)0x50;
    public static final byte ISO14443B_CMD_ATTRIB = (byte)0x1D;

    public static final byte ISO14443B_CMD_DESELECT = (byte)0xC2;

    /*
     * Store frame format type details to be used for the command.
     */
    protected iso14443bFrameMode mFrameMode;

    /*
     * RFReader handler to send data to tag.
     */
    protected RFReaderInterface mReaderInterface;

    /*
     * Constructor
     */
    public Iso14443bCommand(RFReaderInterface RFReader) {
        super();
        // Every command in this class goes through this reader, so it must be non-null before any
        // command is called.
        this.mReaderInterface = RFReader;
    }

    @Override
    public byte[] reqB(byte afi, byte paramMask) throws STException {
        /*
         * REQB command.
         */
        final String commandName = "reqB";
        final byte[] ATQBfTagFrame;
        // The compound assignment narrows back to byte and clears bit 3, so a caller's 0x0C is
        // sent as 0x04 and the frame stays a REQB.
        paramMask &= 0xF7;//paramMask must have bit 0x08 cleared (xxxx0xxx)
        // Three-byte frame: the shared REQB/WUPB command byte, the AFI, then the parameter byte.
        byte[] frame = new byte[] { ISO14443B_CMD_REQB_WUPB, afi, paramMask};//PARAM(1 byte AFI + 1byte options)

        try {
            ATQBfTagFrame = mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATQBfTagFrame;
    }

    @Override
    public byte[] wupB(byte afi, byte paramMask) throws STException {
        /*
         * WUPB command.
         */
        final String commandName = "wupB";
        final byte[] ATQBfTagFrame;
        // Sets bit 3 so the same command byte acts as WUPB; for example 0x04 becomes 0x0C.
        paramMask |= 0x08;//paramMask must have bit 0x08 set (xxxx1xxx)
        byte[] frame = new byte[] { ISO14443B_CMD_REQB_WUPB, afi, paramMask};//PARAM(1 byte AFI + 1byte options)

        try {
            ATQBfTagFrame = mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATQBfTagFrame;
    }

    @Override
    public void hltB(byte[] identifier) throws STException {
        /*
         * HLTB command is used to bring card to Halt state
         */
        final String commandName = "hltB";
        // The frame is the HLTB byte followed by the identifier bytes as given; a null identifier
        // throws NullPointerException here, before the try block.
        byte[] frame = new byte[identifier.length + 1];
        frame[0] = ISO14443B_CMD_HLTB;
        System.arraycopy(identifier, 0, frame, 1, identifier.length);
        try {
            mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
    }

    @Override
    public byte[] slotMarker(byte slotNumber) throws STException {
        /*
         * Slot Marker command.
         */
        final String commandName = "slotMarker";
        final byte[] ATQBfTagFrame;
        // command param b5-b8 for slot number
        byte param = (byte)((slotNumber << 4) & (byte)0xF0);
        // The low nibble is always 0x05, so slot 3 is sent as 0x35.
        param |= ISO14443B_CMD_SLOT_MARKER;
        byte[] frame = new byte[] { param };

        try {
            ATQBfTagFrame = mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return ATQBfTagFrame;
    }

    @Override
    public byte[] attriB(byte[] param) throws STException {
        final String commandName = "attriB";
        final byte[] attriBResponseFrame;
        // ATTRIB frame is 0x1D followed by the caller's parameter bytes, copied unchanged.
        byte[] frame = new byte[param.length + 1];
        frame[0] = ISO14443B_CMD_ATTRIB;
        System.arraycopy(param, 0, frame, 1, param.length);

        try {
            attriBResponseFrame = mReaderInterface.transceive(iso14443bFrameMode.ISO14443B_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return attriBResponseFrame;
    }

    @Override
    public byte[] deselect() throws STException {
        final String commandName = "deselectB";
        final byte[] DeselectResponse;
        byte[] frame = new byte[]{ISO14443B_CMD_DESELECT};

        try {
            DeselectResponse = mReaderInterface.transceive(Iso14443aCommand.iso14443aFrameMode.ISO14443A_STANDARD_FRAME, commandName, frame);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STException(CMD_FAILED);
        }
        return DeselectResponse;
    }


    public byte[] iso14443bSelectTag(byte[] pupi) throws STException{
        // Four PUPI bytes followed by four fixed parameter bytes.
        byte[] attriBparam = new byte[8];
        try {
            // wupB forces bit 3, so this request goes out with parameter byte 0x0C and AFI 0x00.
            byte [] reqb_response = wupB((byte)0x00, (byte)0x04);
            // Requiring more than five bytes keeps copyOfRange(1, 5) inside the reply and rejects
            // replies that are not ATQB.
            if (reqb_response != null && reqb_response.length>5 && reqb_response[0]==ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
                byte [] pupiTmp = Arrays.copyOfRange(reqb_response, 1, 5);
                // Only a four-byte pupi can equal the extracted range, so a pupi of any other
                // length never matches and the method ends in the final exception.
                if(Arrays.equals(pupi, pupiTmp)){
                    System.arraycopy(pupi, 0, attriBparam, 0, 4);
                    attriBparam[4] = 0x00;//param 1
                    attriBparam[5] = 0x08;//param 2
                    attriBparam[6] = 0x01;//param 3 CID
                    attriBparam[7] = 0x00;//param 4
                    return attriB(attriBparam);
                }
            }
        }
        catch (STException e) {
            // Silence is expected when no tag answers the wake-up, so scanning continues; any
            // other failure, including CMD_FAILED from a reader exception, aborts the selection.
            if(e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE && e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
                throw e;
            }
        }
        // Covers slots 0x01 to 0x0F; the bound 0x10 keeps the byte counter from wrapping.
        for(byte slotNumber = 0x01; slotNumber < 0x10; slotNumber++) {
            try {
                byte [] slotmarker_response = slotMarker(slotNumber);
                if (slotmarker_response != null && slotmarker_response.length>5 && slotmarker_response[0]==ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
                    byte [] pupiTmp = Arrays.copyOfRange(slotmarker_response, 1, 5);
                    if(Arrays.equals(pupi, pupiTmp)){
                        System.arraycopy(pupi, 0, attriBparam, 0, 4);
                        attriBparam[4] = 0x00;//param 1
                        attriBparam[5] = 0x08;//param 2
                        attriBparam[6] = 0x01;//param 3 CID
                        attriBparam[7] = 0x00;//param 4
                        return attriB(attriBparam);
                    }
                }
            }
            catch (STException e) {
                if(e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE && e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
                    throw e;
                }
            }
        }
        // Reached when neither the WUPB reply nor any of the fifteen slot replies carried the
        // wanted PUPI.
        throw new STException(STException.STExceptionCode.RFREADER_NO_RESPONSE);
    }

    @Override
    public List<String> anticollision_iso14443b() throws STException{
        // PUPIs are added in order, the WUPB reply first and then the slots in ascending order;
        // the same PUPI is added again if it answers more than once.
        List<String> pupis = new ArrayList<>();
        try {
            // Same wake-up as in selection, sent with parameter byte 0x0C.
            byte [] reqb_response = wupB((byte)0x00, (byte)0x04);
            if (reqb_response != null && reqb_response.length>5 && reqb_response[0]==ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
                byte [] pupiTmp = Arrays.copyOfRange(reqb_response, 1, 5);
                // Stored as the hex string Helper makes from the four PUPI bytes, not as raw
                // bytes.
                pupis.add(Helper.convertByteArrayToHexString(pupiTmp));
            }
        }
        catch (STException e) {
            // Swallowing these two codes lets the slot loop run even when nothing answered the
            // wake-up.
            if(e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE && e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
                throw e;
            }
        }
        for(byte slotNumber = 0x01; slotNumber < 0x10; slotNumber++) {
            try {
                byte [] slotmarker_response = slotMarker(slotNumber);
                if (slotmarker_response != null && slotmarker_response.length>5 && slotmarker_response[0]==ISO14443B_ATQB_1ST_RESPONSE_BYTE) {
                    byte [] pupiTmp = Arrays.copyOfRange(slotmarker_response, 1, 5);
                    pupis.add(Helper.convertByteArrayToHexString(pupiTmp));
                }
            }
            catch (STException e) {
                // A silent slot only skips that slot; any other error discards the PUPIs collected
                // so far by throwing.
                if(e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE && e.getError() != STException.STExceptionCode.TAG_NOT_IN_THE_FIELD) {
                    throw e;
                }
            }
        }
        // Empty when nothing answered in any of the sixteen attempts.
        return pupis;
    }
}

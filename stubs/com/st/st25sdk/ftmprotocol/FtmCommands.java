// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.ftmprotocol;

import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import com.st.st25sdk.type5.st25dv.ST25DVTag;
import java.io.ByteArrayOutputStream;

/**
 * Commands to the host (the MCU behind an ST25DV) over the tag's mailbox. A command or its answer
 * travels as mailbox packets [command, control, up to 254 bytes of data]; the control byte marks
 * the last packet, a host's acknowledgement, or an error (then the data is the error code). After
 * each segment of a long command, the sender waits for the host's acknowledgement.
 */
public class FtmCommands {
    public static final byte CONTROL_LAST_PACKET = 0x01;
    public static final byte CONTROL_ACK = 0x02;
    public static final byte CONTROL_ERROR = (byte) 0x80;
    public static final byte ERROR_PASSWORD_NEEDED = 0x01;
    public static final byte ERROR_WRONG_PASSWORD = 0x02;
    public static final int MAX_PACKET_DATA = 254;

    /** Told how many bytes of the command have been sent. */
    public interface TransferProgressionListener {
        void transmissionProgress(int sentBytes, int totalBytes);
    }

    private final ST25DVTag mTag;
    private int mMinTimeInMsBetweenConsecutiveCmds;
    private int mSegmentLength = 1024;
    private long mLastCmdEnd;
    private volatile boolean mCancelled;

    public FtmCommands(ST25DVTag tag) {
        mTag = tag;
    }

    public int getMinTimeInMsBetweenConsecutiveCmds() {
        return mMinTimeInMsBetweenConsecutiveCmds;
    }

    public void setMinTimeInMsBetweenConsecutiveCmds(int minTime) {
        mMinTimeInMsBetweenConsecutiveCmds = minTime;
    }

    public int getSegmentLength() {
        return mSegmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        mSegmentLength = segmentLength;
    }

    /** Stops the transfer under way, which then fails. */
    public void cancelCurrentTransfer() {
        mCancelled = true;
    }

    private void pause(long ms) throws STException {
        if (mCancelled) throw new STException(STExceptionCode.CMD_FAILED);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new STException(STExceptionCode.CMD_FAILED);
        }
    }

    /** Waits (polling every minimum interval, at most [nbrOfPolls] times) until the mailbox bit [flag] is [set]. */
    private void waitMailbox(byte flag, boolean set, int nbrOfPolls) throws STException {
        for (int poll = 0; ((mTag.readMailboxControl() & flag) != 0) != set; poll++) {
            if (poll >= nbrOfPolls) throw new STException(STExceptionCode.RFREADER_NO_RESPONSE);
            pause(Math.max(1, mMinTimeInMsBetweenConsecutiveCmds));
        }
    }

    private byte[] readPacket(byte cmd, boolean checkAnswerCmd, int nbrOfPolls) throws STException {
        waitMailbox(ST25DVTag.HOST_PUT_MSG, true, nbrOfPolls);
        byte[] packet = mTag.readMailboxMessage();
        if (packet.length < 2 || (checkAnswerCmd && packet[0] != cmd)) throw new STException(STExceptionCode.CMD_FAILED, packet);
        if ((packet[1] & CONTROL_ERROR) != 0) {
            byte error = packet.length > 2 ? packet[2] : 0;
            throw new STException(error == ERROR_PASSWORD_NEEDED ? STExceptionCode.CONFIG_PASSWORD_NEEDED
                    : error == ERROR_WRONG_PASSWORD ? STExceptionCode.WRONG_PASSWORD : STExceptionCode.CMD_FAILED, packet);
        }
        return packet;
    }

    /**
     * Sends [cmd] with [data] (may be null) and returns the host's answer.
     *
     * @param checkAnswerCmd the answer must carry the same command code
     * @param waitAnswer read the answer; otherwise return null once the command is sent
     * @param listener told of the progress, or null
     * @param nbrOfPolls how many times (each minimum interval) the mailbox is polled before the
     *     host counts as not answering
     */
    public byte[] sendCmdAndWaitForCompletion(byte cmd, byte[] data, boolean checkAnswerCmd, boolean waitAnswer,
            TransferProgressionListener listener, int nbrOfPolls) throws STException {
        mCancelled = false;
        byte[] payload = data == null ? new byte[0] : data;
        pause(Math.max(0, mLastCmdEnd + mMinTimeInMsBetweenConsecutiveCmds - System.currentTimeMillis()));
        try {
            int sent = 0;
            boolean last;
            do {
                int segmentEnd = (sent / mSegmentLength + 1) * mSegmentLength;
                int end = Math.min(Math.min(sent + MAX_PACKET_DATA, segmentEnd), payload.length);
                last = end == payload.length;
                byte[] packet = new byte[2 + end - sent];
                packet[0] = cmd;
                packet[1] = last ? CONTROL_LAST_PACKET : 0;
                System.arraycopy(payload, sent, packet, 2, end - sent);
                // The host must have taken the previous packet.
                waitMailbox(ST25DVTag.RF_PUT_MSG, false, nbrOfPolls);
                mTag.writeMailboxMessage(packet);
                sent = end;
                if (listener != null) listener.transmissionProgress(sent, payload.length);
                if (!last && sent == segmentEnd && (readPacket(cmd, true, nbrOfPolls)[1] & CONTROL_ACK) == 0) {
                    throw new STException(STExceptionCode.CMD_FAILED);
                }
            } while (!last);
            if (!waitAnswer) return null;

            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] packet;
            do {
                packet = readPacket(cmd, checkAnswerCmd, nbrOfPolls);
                answer.write(packet, 2, packet.length - 2);
            } while ((packet[1] & CONTROL_LAST_PACKET) == 0);
            return answer.toByteArray();
        } finally {
            mLastCmdEnd = System.currentTimeMillis();
        }
    }
}

// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

import java.util.Arrays;

/** A Type 2 tag Control TLV: one type byte, one length byte, then the value. */
public class ControlTlv {
    private final byte[] mTlv;

    /** @param tlv the TLV's bytes as read from the tag */
    public ControlTlv(byte[] tlv) throws STException {
        if (tlv == null || tlv.length < 2 || tlv.length != 2 + (tlv[1] & 0xFF)) {
            throw new STException(STException.STExceptionCode.BAD_PARAMETER, tlv);
        }
        mTlv = Arrays.copyOf(tlv, tlv.length);
    }

    public int getTlvSize() {
        return mTlv.length;
    }

    public int getType() {
        return mTlv[0] & 0xFF;
    }

    public int getLength() {
        return mTlv[1] & 0xFF;
    }

    public byte[] getValue() {
        return Arrays.copyOfRange(mTlv, 2, mTlv.length);
    }
}

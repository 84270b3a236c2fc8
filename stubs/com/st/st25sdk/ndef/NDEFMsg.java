// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.ndef;

import java.util.Arrays;

/** An NDEF message, kept as its serialized bytes. */
public class NDEFMsg {
    private final byte[] mBytes;

    public NDEFMsg(byte[] bytes) {
        mBytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] serialize() {
        return Arrays.copyOf(mBytes, mBytes.length);
    }

    public NDEFMsg copy() {
        return new NDEFMsg(mBytes);
    }
}

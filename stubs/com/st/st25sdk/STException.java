// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** An SDK failure, carrying its code. */
public class STException extends Exception {

    public enum STExceptionCode {
        BAD_PARAMETER,
        CMD_FAILED,
        CONFIG_PASSWORD_NEEDED,
        INVALID_CCFILE,
        INVALID_DATA_PARAM,
        NOT_IMPLEMENTED,
        NOT_SUPPORTED,
        RFREADER_NO_RESPONSE,
        TAG_NOT_IN_THE_FIELD,
        WRONG_PASSWORD
    }

    private final STExceptionCode mError;
    private final byte[] mData;

    public STException(STExceptionCode code) {
        this(code, null);
    }

    /** @param data the tag's answer that caused the failure */
    public STException(STExceptionCode code, byte[] data) {
        super(data == null ? code.name() : code.name() + ": " + Helper.convertByteArrayToHexString(data));
        mError = code;
        mData = data;
    }

    public STExceptionCode getError() {
        return mError;
    }
}

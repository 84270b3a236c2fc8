// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

import com.st.st25sdk.ndef.NDEFMsg;

/**
 * A tag reached through a reader. The memory and NDEF methods are for the tag types that have
 * them: here they answer NOT_SUPPORTED.
 */
public abstract class NFCTag {
    protected String mName;
    protected String mDescription;
    protected byte[] mUid;
    protected int mMemSize;
    protected NDEFMsg mNdefMsg;

    /** The tag's command classes hold the reader; the constructor takes it for them. */
    public NFCTag(RFReaderInterface readerInterface) {
    }

    private static STException notSupported() {
        return new STException(STException.STExceptionCode.NOT_SUPPORTED);
    }

    public byte getICRef() throws STException { throw notSupported(); }

    public int getMemSizeInBytes() throws STException { throw notSupported(); }

    public int getCCFileLength() throws STException { throw notSupported(); }

    public byte getCCMagicNumber() throws STException { throw notSupported(); }

    public byte getCCMappingVersion() throws STException { throw notSupported(); }

    public byte getCCReadAccess() throws STException { throw notSupported(); }

    public byte getCCWriteAccess() throws STException { throw notSupported(); }

    public int getCCMemorySize() throws STException { throw notSupported(); }

    public void writeNdefMessage(NDEFMsg msg) throws STException { throw notSupported(); }

    public NDEFMsg readNdefMessage() throws STException { throw notSupported(); }

    public byte[] readCCFile() throws STException { throw notSupported(); }

    public void writeCCFile() throws STException { throw notSupported(); }

    public void writeCCFile(byte[] buffer) throws STException { throw notSupported(); }

    public void initEmptyCCFile() throws STException { throw notSupported(); }

    public int getSysFileLength() throws STException { throw notSupported(); }

    public byte[] readBytes(int startAddress, int size) throws STException { throw notSupported(); }

    public void writeBytes(int startAddress, byte[] data) throws STException { throw notSupported(); }

    public byte[] readSysFile() throws STException { throw notSupported(); }
}

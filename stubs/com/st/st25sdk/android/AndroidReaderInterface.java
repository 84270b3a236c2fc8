// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.android;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;
import java.io.IOException;

/** The phone's NFC reader for an ISO 15693 (NfcV) tag, through Android's NfcV. */
public class AndroidReaderInterface implements RFReaderInterface {
    private final NfcV mNfcV;

    private AndroidReaderInterface(NfcV nfcV) {
        mNfcV = nfcV;
    }

    /** Null when the tag is not an NfcV tag. */
    public static AndroidReaderInterface newInstance(Tag tag) {
        // Only NfcV tags get a reader in this stub, and any other tag gives null, while the SDK's
        // AndroidReaderInterface also drives ISO 14443 tags through Android's other tag
        // technologies.
        NfcV nfcV = NfcV.get(tag);
        return nfcV == null ? null : new AndroidReaderInterface(nfcV);
    }

    @Override
    public synchronized byte[] transceive(Object frameMode, String commandName, byte[] data) throws STException {
        try {
            if (!mNfcV.isConnected()) mNfcV.connect();
            return mNfcV.transceive(data);
        } catch (TagLostException e) {
            throw new STException(STExceptionCode.TAG_NOT_IN_THE_FIELD);
        } catch (IOException e) {
            // Connecting to a tag that has left the field fails too.
            throw new STException(mNfcV.isConnected() ? STExceptionCode.RFREADER_NO_RESPONSE : STExceptionCode.TAG_NOT_IN_THE_FIELD);
        }
    }
}

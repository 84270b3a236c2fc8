// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import com.st.st25sdk.STException;
import java.util.List;

/** ISO/IEC 14443-B commands. */
public interface Iso14443bCommandInterface {
    byte[] reqB(byte afi, byte paramMask) throws STException;

    byte[] wupB(byte afi, byte paramMask) throws STException;

    void hltB(byte[] identifier) throws STException;

    byte[] slotMarker(byte slotNumber) throws STException;

    byte[] attriB(byte[] param) throws STException;

    byte[] deselect() throws STException;

    List<String> anticollision_iso14443b() throws STException;
}

// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

import com.st.st25sdk.STException;

/** ISO/IEC 14443-A commands. */
public interface Iso14443aCommandInterface {
    byte[] reqA() throws STException;

    byte[] wupA() throws STException;

    void hltA() throws STException;

    byte[] rats(byte fsdi, byte cid) throws STException;

    byte[] rats(byte param) throws STException;

    byte[] pps(byte cid, byte[] ppsParams) throws STException;

    byte[] anticollision1() throws STException;

    byte[] anticollision2() throws STException;

    byte[] anticollision3() throws STException;

    byte[] select1(byte[] data) throws STException;

    byte[] select2(byte[] data) throws STException;

    byte[] select3(byte[] data) throws STException;

    byte[] deselect() throws STException;

    byte[] iso14443aSelectTag(byte[] uid) throws STException;

    byte[] iso14443aSelectTag(byte[] uid, byte fsdi) throws STException;

    byte[] iso14443aSelectTag(byte[] uid, byte fsdi, byte ppsCid, byte[] ppsParams) throws STException;
}

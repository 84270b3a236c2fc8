// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.command;

/** Marks the tags that hold an NDEF message. */
public interface NdefCommandInterface {
}

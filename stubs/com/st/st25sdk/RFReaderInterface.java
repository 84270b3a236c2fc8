// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** The NFC reader that carries the command frames to a tag. */
public interface RFReaderInterface {
    /**
     * Sends one frame and returns the tag's answer.
     *
     * @param frameMode how the frame is sent (one of the command classes' frame-mode enums)
     * @param commandName the command's name, for logs
     */
    byte[] transceive(Object frameMode, String commandName, byte[] data) throws STException;
}

// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The SDK's log. */
public class STLog {
    private static final Logger LOGGER = Logger.getLogger("st25sdk");

    public static void setLevel(Level level) {
        LOGGER.setLevel(level);
    }
}

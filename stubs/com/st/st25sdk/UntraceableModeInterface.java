// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** Tags that can hide their identity (privacy mode). */
public interface UntraceableModeInterface {
    enum UntraceableModeDefaultSettings {
        PRIVACY_BY_DEFAULT_DISABLED,
        PRIVACY_BY_DEFAULT_ENABLED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_CLOSED,
        PRIVACY_BY_DEFAULT_ENABLED_WHEN_TAMPER_DETECT_OPEN
    }
}

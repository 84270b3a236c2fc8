// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

/** An object that keeps a cached copy of tag content. */
public interface CacheInterface {
    void invalidateCache();

    void validateCache();

    void activateCache();

    void deactivateCache();

    boolean isCacheValid();

    boolean isCacheActivated();

    void updateCache() throws STException;
}

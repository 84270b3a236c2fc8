// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a tag holds a cached copy of. An object is valid in the cache while it was added
 * (and not removed) and the cache has not been invalidated since.
 */
public class TagCache implements CacheInterface {
    private final List<Object> mCachedObjects = new ArrayList<>();
    private boolean mActivated = true;
    private boolean mValid = true;

    public void add(Object object) {
        if (object != null && !mCachedObjects.contains(object)) mCachedObjects.add(object);
    }

    public void remove(Object object) {
        mCachedObjects.remove(object);
    }

    public boolean isCacheValid(Object object) {
        return mValid && object != null && mCachedObjects.contains(object);
    }

    @Override
    public boolean isCacheValid() {
        return mValid;
    }

    @Override
    public boolean isCacheActivated() {
        return mActivated;
    }

    @Override
    public void invalidateCache() {
        mValid = false;
    }

    @Override
    public void validateCache() {
        mValid = true;
    }

    @Override
    public void activateCache() {
        mActivated = true;
    }

    @Override
    public void deactivateCache() {
        mActivated = false;
    }

    /** Refreshes the cached objects that can refresh themselves, then counts the cache valid. */
    @Override
    public void updateCache() throws STException {
        for (Object object : mCachedObjects) {
            if (object instanceof CacheInterface) ((CacheInterface) object).updateCache();
        }
        mValid = true;
    }
}

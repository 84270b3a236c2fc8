// Stand-in for the ST25 SDK (com.st.st25sdk, not served by any registry here): written from its callers in this project.
package com.st.st25sdk.type2;

import com.st.st25sdk.CacheInterface;
import com.st.st25sdk.STException;

/**
 * A Capability Container: magic number, mapping version, memory size and access conditions.
 * Parsing values read from (or written to) the tag makes the cached copy valid.
 */
public abstract class CCFile implements CacheInterface {
    protected boolean mCacheActivated = true;
    protected boolean mCacheInvalidated = true;
    protected int mCCLength;
    protected int mBlockSize;

    protected byte mMagicNumber;
    protected byte mMappingVersion;
    protected byte mMemorySize;
    protected byte mAccessConditions;

    public abstract byte[] read() throws STException;

    public abstract void write() throws STException;

    public abstract void write(byte[] buffer) throws STException;

    protected void parseCCFile(byte[] ccFile) throws STException {
        mMagicNumber = ccFile[0];
        mMappingVersion = ccFile[1];
        mMemorySize = ccFile[2];
        mAccessConditions = ccFile[3];
        mCacheInvalidated = false;
    }

    protected byte[] rebuildBuffer() throws STException {
        return new byte[] {mMagicNumber, mMappingVersion, mMemorySize, mAccessConditions};
    }

    @Override
    public void invalidateCache() {
        mCacheInvalidated = true;
    }

    @Override
    public void validateCache() {
        mCacheInvalidated = false;
    }

    @Override
    public void activateCache() {
        mCacheActivated = true;
    }

    @Override
    public void deactivateCache() {
        mCacheActivated = false;
    }

    @Override
    public boolean isCacheValid() {
        return !mCacheInvalidated;
    }

    @Override
    public boolean isCacheActivated() {
        return mCacheActivated;
    }

    /** Reads the CC file from the tag again. */
    @Override
    public void updateCache() throws STException {
        invalidateCache();
        read();
    }
}

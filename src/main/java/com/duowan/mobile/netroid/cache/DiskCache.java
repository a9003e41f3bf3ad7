package com.duowan.mobile.netroid.cache;

import java.io.File;

/**
 * The folder the request queue keeps its cache in, with its size limit.
 */
public class DiskCache {
    private final File mRootDirectory;

    private final int mMaxCacheSizeInBytes;

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        mRootDirectory = rootDirectory;
        mMaxCacheSizeInBytes = maxCacheSizeInBytes;
    }

    /** Creates the folder; called once when the queue starts. */
    public void initialize() {
        if (!mRootDirectory.exists()) {
            mRootDirectory.mkdirs();
        }
    }
}

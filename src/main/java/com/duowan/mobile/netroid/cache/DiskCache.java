package com.duowan.mobile.netroid.cache;

import java.io.File;

/**
 * The cache the request queue is given. Every request the SDK makes wants a fresh answer, so
 * nothing is kept in it.
 */
public class DiskCache {

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
    }
}

package com.duowan.mobile.netroid;

/**
 * The timeout of a request and how often it is tried again when no answer comes. Each retry
 * grows the timeout by the backoff multiplier.
 */
public class DefaultRetryPolicy {
    private int mCurrentTimeoutMs;

    private int mCurrentRetryCount;

    private final int mMaxNumRetries;

    private final float mBackoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Prepares the next attempt, or throws the error when the retries are used up.
     */
    public void retry(NetroidError error) throws NetroidError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs += (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (mCurrentRetryCount > mMaxNumRetries) {
            throw error;
        }
    }
}

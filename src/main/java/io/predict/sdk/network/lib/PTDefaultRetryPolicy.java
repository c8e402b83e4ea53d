package io.predict.sdk.network.lib;

/**
 * Retry policy for a request: the timeout of each try, how many tries may follow a timed out one,
 * and the factor applied to the timeout before each retry. Zero or fewer retries mean one try only.
 */
public class PTDefaultRetryPolicy {
    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    /**
     * @param initialTimeoutMs timeout of the first try in ms; 0 waits without limit
     * @param maxNumRetries maximum number of retries after the first try
     * @param backoffMultiplier factor applied to the timeout for each retry
     */
    public PTDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;
    }

    /** Returns the timeout for the current try. */
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Prepares the next try, or throws the given error when no retry is left.
     */
    public void retry(PTVolleyError error) throws PTVolleyError {
        mCurrentRetryCount++;
        mCurrentTimeoutMs = (int) (mCurrentTimeoutMs * mBackoffMultiplier);
        if (mCurrentRetryCount > mMaxNumRetries) {
            throw error;
        }
    }
}

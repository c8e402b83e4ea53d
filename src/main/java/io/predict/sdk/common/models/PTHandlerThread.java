/*
 * HandlerThread with a helper that starts the thread and returns its looper in one call.
 */
package io.predict.sdk.common.models;

import android.os.HandlerThread;
import android.os.Looper;

public class PTHandlerThread extends HandlerThread {
    public PTHandlerThread(String threadName) {
        super(threadName);
    }

    /**
     * start has to come before getLooper, which waits until the started thread has created its
     * looper.
     */
    public Looper startAndGetLooper() {
        start();
        return getLooper();
    }
}

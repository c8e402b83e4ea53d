package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;

import java.util.concurrent.ExecutionException;

/**
 * Listener pair whose {@link #get()} blocks the calling thread until the request's result or
 * error is delivered. The delivery runs on the main thread, so get() must not be called there.
 *
 * @param <T> The type of parsed response the request expects.
 */
public class PTRequestFuture<T> implements PTResponse.Listener<T>, PTResponse.ErrorListener {
    private boolean mResultReceived = false;
    private T mResult;
    private PTVolleyError mException;

    public static <E> PTRequestFuture<E> newFuture() {
        return new PTRequestFuture<E>();
    }

    private PTRequestFuture() {
    }

    /**
     * Waits for delivery and returns the result; an error is thrown as an
     * {@link ExecutionException} whose cause is the {@link PTVolleyError}.
     */
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!mResultReceived && mException == null) {
            wait();
        }
        if (mException != null) {
            throw new ExecutionException(mException);
        }
        return mResult;
    }

    @Override
    public synchronized void onResponse(T response) {
        mResultReceived = true;
        mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(PTVolleyError error) {
        mException = error;
        notifyAll();
    }
}

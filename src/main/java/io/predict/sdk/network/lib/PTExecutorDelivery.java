/*
 * Hands the outcome of each request to the Handler's thread: a successful PTResponse goes to the
 * request's deliverResponse, a failed one to deliverError. PTRequestQueue builds it on the main
 * looper.
 */
package io.predict.sdk.network.lib;

import android.os.Handler;

/**
 * Delivers answers and errors by posting them to a Handler, here the main thread's.
 */
public class PTExecutorDelivery implements PTResponseDelivery {
    private final Handler mHandler;

    public PTExecutorDelivery(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void postResponse(PTRequest<?> request, PTResponse<?> response) {
        postResponse(request, response, null);
    }

    @Override
    public void postResponse(final PTRequest<?> request, final PTResponse<?> response, final Runnable runnable) {
        // Posting runs the listeners on the Handler's thread, not on the worker that parsed the
        // answer.
        mHandler.post(new Runnable() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void run() {
                if (response.isSuccess()) {
                    ((PTRequest) request).deliverResponse(response.result);
                } else {
                    request.deliverError(response.error);
                }
                // The optional runnable runs after delivery on the same thread; postError passes
                // none.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    @Override
    public void postError(PTRequest<?> request, PTVolleyError error) {
        postResponse(request, PTResponse.error(error), null);
    }
}

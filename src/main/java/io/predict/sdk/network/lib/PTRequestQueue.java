package io.predict.sdk.network.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A request queue with one worker thread. The worker serves a fresh cache entry if there is one,
 * else performs the request over the network, parses the answer, stores it if cacheable, and hands
 * the result or the error to the delivery, which calls the listeners on the main thread.
 */
public class PTRequestQueue {
    private final BlockingQueue<PTRequest<?>> mQueue = new LinkedBlockingQueue<PTRequest<?>>();
    private final PTCache mCache;
    private final PTNetwork mNetwork;
    private final PTResponseDelivery mDelivery;

    public PTRequestQueue(PTCache cache, PTNetwork network) {
        mCache = cache;
        mNetwork = network;
        mDelivery = new PTExecutorDelivery(new Handler(Looper.getMainLooper()));
    }

    /** Starts the worker thread. */
    public void start() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                mCache.initialize();
                while (true) {
                    PTRequest<?> request;
                    try {
                        request = mQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    process(request);
                }
            }
        }, "PTRequestQueue");
        worker.setDaemon(true);
        worker.start();
    }

    /** Queues a request for the worker. */
    public <T> PTRequest<T> add(PTRequest<T> request) {
        mQueue.add(request);
        return request;
    }

    private void process(PTRequest<?> request) {
        try {
            if (request.shouldCache()) {
                PTCache.Entry entry = mCache.get(request.getCacheKey());
                if (entry != null && !entry.isExpired()) {
                    mDelivery.postResponse(request, request.parseNetworkResponse(
                            new PTNetworkResponse(200, entry.data, entry.responseHeaders)));
                    return;
                }
                // An expired entry makes the request conditional (ETag, date).
                request.setCacheEntry(entry);
            }
            PTResponse<?> response = request.parseNetworkResponse(mNetwork.performRequest(request));
            if (request.shouldCache() && response.cacheEntry != null) {
                mCache.put(request.getCacheKey(), response.cacheEntry);
            }
            mDelivery.postResponse(request, response);
        } catch (PTVolleyError e) {
            mDelivery.postError(request, e);
        } catch (Exception e) {
            mDelivery.postError(request, new PTVolleyError(e));
        }
    }
}

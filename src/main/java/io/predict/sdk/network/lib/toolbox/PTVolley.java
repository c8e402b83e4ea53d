package io.predict.sdk.network.lib.toolbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import io.predict.sdk.network.lib.PTNetwork;
import io.predict.sdk.network.lib.PTRequestQueue;

import java.io.File;

/**
 * Builds request queues backed by a disk cache and a network stack, and returns them already
 * started.
 */
public class PTVolley {

    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "ParkTAG_Volley";

    /**
     * Creates a default instance of the worker pool and calls {@link PTRequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack An {@link PTHttpStack} for network requests. If null, a default implementation
     * will be used.
     * @param cacheSize Maximum disk cache size in bytes, or -1 for the default.
     * @return A started {@link PTRequestQueue} instance.
     */
    public static PTRequestQueue newRequestQueue(Context context, PTHttpStack stack, int cacheSize) {
        // The cache lives in a subdirectory of the app's cache directory. Creating the File object
        // does not create that directory.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        // This fallback user agent is kept if the package lookup fails. Only the HttpClient-based
        // stack uses the user agent.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            // A NameNotFoundException is swallowed, leaving the fallback user agent in place.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            // API level 9 and above get PTHurlStack. Older levels get the AndroidHttpClient-based
            // stack.
            if (Build.VERSION.SDK_INT >= 9) {
                stack = new PTHurlStack();
            } else {
                stack = new PTHttpClientStack(AndroidHttpClient.newInstance(userAgent));
            }
        }

        PTNetwork network = new PTBasicNetwork(stack);

        PTRequestQueue queue;
        // Any negative size selects the cache's default size. Zero is passed through as an
        // explicit size.
        if (cacheSize <= -1) {
            queue = new PTRequestQueue(new PTDiskBasedCache(cacheDir), network);
        } else {
            queue = new PTRequestQueue(new PTDiskBasedCache(cacheDir, cacheSize), network);
        }
        // Workers are running when this returns, so callers should not start the queue again.
        queue.start();

        return queue;
    }

    /**
     * Creates a default instance of the worker pool and calls {@link PTRequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param cacheSize Maximum disk cache size in bytes, or -1 for the default.
     * @return A started {@link PTRequestQueue} instance.
     */
    public static PTRequestQueue newRequestQueue(Context context, int cacheSize) {
        return newRequestQueue(context, null, cacheSize);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link PTRequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack An {@link PTHttpStack} for network requests. If null, a default implementation
     * will be used.
     * @return A started {@link PTRequestQueue} instance.
     */
    public static PTRequestQueue newRequestQueue(Context context, PTHttpStack stack) {
        return newRequestQueue(context, stack, -1);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link PTRequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link PTRequestQueue} instance.
     */
    public static PTRequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }
}

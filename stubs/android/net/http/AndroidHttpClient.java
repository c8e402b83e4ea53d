// Stand-in for the platform's android.net.http.AndroidHttpClient (left out of SDK 35): an
// HttpClient sending the given user agent and not following redirects, handing every request on
// to Apache HttpClient 4.5. Plain http only: android-all carries its own old copies of some
// org.apache.http.conn.ssl classes, which break HttpClient's TLS socket factory under Robolectric.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends CloseableHttpClient {

    private final CloseableHttpClient mDelegate;

    private AndroidHttpClient(String userAgent) {
        mDelegate = HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .setUserAgent(userAgent)
                .disableRedirectHandling()
                .build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        return mDelegate.execute(target, request, context);
    }

    /**
     * Releases the connections; like the platform class it throws nothing.
     */
    @Override
    public void close() {
        try {
            mDelegate.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpParams getParams() {
        return mDelegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return mDelegate.getConnectionManager();
    }
}

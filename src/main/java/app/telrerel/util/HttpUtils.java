/*
 * Runs each HTTP request on a new thread through a FutureTask and blocks the caller in get() until
 * the matching callable returns, so the network work leaves the calling thread but the call stays
 * synchronous. An exception thrown in a callable comes back wrapped in ExecutionException. The two
 * package-private factories build the DefaultHttpClient each callable uses, one with timeouts from
 * ApiConstants and one with caller-given millisecond timeouts.
 */
package app.telrerel.util;

import com.pelriro.telrerel.ct.communicate.ApiConstants;

import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtils {

	public static String executeGet(String url) throws Exception{
		FutureTask<String> future = new FutureTask<>(new HttpGetCallable(url));
		new Thread(future).start();
		// get() has no timeout of its own; the wait lasts as long as the client's connect and read
		// timeouts allow.
		return future.get();
	}

    public static String executeGetWithTimeout(String url, int conTimeout, int readTimeout) throws Exception{
        FutureTask<String> future = new FutureTask<>(
                new HttpGetTimedCallable(url, conTimeout, readTimeout));
        new Thread(future).start();
        return future.get();
    }

    public static String executeGetStatusCodeWithTimeout(String url, int conTimeout, int readTimeout) throws Exception{
        FutureTask<String> future = new FutureTask<>(
                new HttpGetStatusCallable(url, conTimeout, readTimeout));
        new Thread(future).start();
        return future.get();
    }

	public static String executePost(String url,Map params) throws Exception {
        FutureTask<String> future = new FutureTask<>(new HttpPostCallable(url, params));
		new Thread(future).start();
		return future.get();
	}
    static HttpClient createDefaultClient() {
        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, ApiConstants.connectTimeoutMillis);
        client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
                ApiConstants.readTimeoutMillis);
        return client;
    }

    static HttpClient createClient(int conTimeout, int readTimeout) {
        HttpClient client = new DefaultHttpClient();
        // CONNECTION_TIMEOUT bounds connection setup and SO_TIMEOUT bounds each wait for data; 0
        // means no limit.
        client.getParams().setParameter(
                HttpConnectionParams.CONNECTION_TIMEOUT, conTimeout);
        client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, readTimeout);
        return client;
    }

}

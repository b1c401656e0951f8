/*
 * Performs one GET with caller-given connect and read timeouts and returns only the HTTP status
 * code as a decimal string, such as "404", without reading the body;
 * HttpUtils.executeGetStatusCodeWithTimeout runs it on a worker thread.
 */
package app.telrerel.util;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

final class HttpGetStatusCallable implements Callable {

    final String url;
    final int connectTimeout;
    final int readTimeout;

    HttpGetStatusCallable(String url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String fetchStatusCode() throws Exception {
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = HttpUtils.createClient(connectTimeout, readTimeout);
        HttpResponse response = httpClient.execute(httpGet);
        int statusCode = response.getStatusLine().getStatusCode();
        httpClient.getConnectionManager().shutdown();
        // Error statuses are returned rather than thrown; only transport failures from execute
        // surface as exceptions.
        return statusCode + "";
    }

    @Override
    public Object call() throws Exception {
        return fetchStatusCode();
    }
}

/*
 * Performs the same GET as HttpGetCallable but with caller-supplied connect and read timeouts in
 * milliseconds, for HttpUtils.executeGetWithTimeout, returning the body on status 200 and null
 * otherwise.
 */
package app.telrerel.util;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

final class HttpGetTimedCallable implements Callable {

    final String url;
    final int connectTimeout;
    final int readTimeout;

    HttpGetTimedCallable(String url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String fetchBody() throws Exception{
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = HttpUtils.createClient(connectTimeout, readTimeout);
        HttpResponse response = httpClient.execute(httpGet);
        String body = null;
        // A status such as 404 or 500 gives null, and the body of such a reply is never read.
        if (response.getStatusLine().getStatusCode() == 200) {
            body = EntityUtils.toString(response.getEntity());
        }
        httpClient.getConnectionManager().shutdown();
        return body;
    }

    @Override
    public Object call() throws Exception {
        return fetchBody();
    }
}

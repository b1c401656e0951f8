/*
 * Wraps one GET with the default-timeout client as a Callable for HttpUtils.executeGet, returning
 * the response body as a string on status 200 and null for any other status.
 */
package app.telrerel.util;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

final class HttpGetCallable implements Callable {

    final String url;

    HttpGetCallable(String url) {
        this.url = url;
    }

    public String fetchBody() throws Exception{
        HttpGet httpGet = new HttpGet(url);
        HttpClient httpClient = HttpUtils.createDefaultClient();
        HttpResponse response = httpClient.execute(httpGet);
        String body = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            body = EntityUtils.toString(response.getEntity());
        }
        // Shutting down the connection manager releases this one-off client's connections after
        // the request.
        httpClient.getConnectionManager().shutdown();
        return body;
    }

    @Override
    public Object call() throws Exception {
        return fetchBody();
    }
}

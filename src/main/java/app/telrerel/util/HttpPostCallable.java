/*
 * Sends one POST whose body is the given map encoded as a UTF-8 form, for HttpUtils.executePost,
 * and returns the reply body on status 200 or null otherwise. The request uses the default-timeout
 * client, which is shut down after the reply is read.
 */
package app.telrerel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

final class HttpPostCallable implements Callable {

    final String url;
    final Map params;

    HttpPostCallable(String url, Map params) {
        this.url = url;
        this.params = params;
    }

    public String fetchBody() throws Exception{
        String body = null;
        HttpPost httpPost = new HttpPost(url);
        final List netWorkParams = new ArrayList();
        // Every key and value must be a String or the casts throw ClassCastException; a map
        // iterating a="1" then b="x y" posts a=1&b=x+y.
        Set<String> keys = params.keySet();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            String value = (String) params.get(key);
            netWorkParams.add(new BasicNameValuePair(key, value));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(netWorkParams, HTTP.UTF_8));

        HttpClient httpClient = HttpUtils.createDefaultClient();
        HttpResponse response = httpClient.execute(httpPost);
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

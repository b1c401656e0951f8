/*
 * Builds HTTP clients with preset timeouts: either a java.net connection opened for a given
 * method, or an Apache DefaultHttpClient.
 */
package com.pelriro.telrerel.ct.communicate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpHelper {
	public static HttpURLConnection openConnection(String strUrl, String method) throws IOException {
	    URL url = new URL(strUrl);
	    HttpURLConnection con = (HttpURLConnection)url.openConnection();
	    con.setConnectTimeout(ApiConstants.connectTimeoutMillis);
	    con.setReadTimeout(5000);
	    // An unsupported method makes setRequestMethod throw ProtocolException, which this method
	    // passes on to the caller. The returned connection has not sent a request yet.
	    con.setRequestMethod(method);
	    return con;	
	}
	public static DefaultHttpClient createHttpClient(){
		DefaultHttpClient hc = new DefaultHttpClient();
		hc.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, ApiConstants.connectTimeoutMillis);
		hc.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, ApiConstants.readTimeoutMillis);
		return hc;
	}	
}

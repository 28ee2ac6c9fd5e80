/*
 * Sends XML requests over HTTP(S) and returns the reply as a JSONObject, attaching a set of x-glad
 * headers kept as fields on the instance. Callers set those fields or call the setters first;
 * AddHeaders then copies each usable value onto the connection inside JsonHttpPost.
 * getHttpConnection switches to a TLS context with PubKeyManager as its trust manager whenever
 * MainActivity.m_certpins holds entries. Failures from connecting through parsing come back as a
 * JSONObject with Success false and a Reason, not as an exception.
 */
package com.dalrenex.client;

import com.dalrenex.cloud.MainActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WcfClientLibBase extends Connectivity {
	public String UserEndPoint = null;
	public String UserId = "";
	String AppEndpoint = null;
	String QuotaEndPoint = null;

	/**
	 * Each header field left null is not sent; AddHeaders applies extra length checks to some of
	 * them.
	 */
	String x_glad_altpath = null;
	public String x_glad_token = null;
	public String x_glad_hostname = null;
	public String x_glad_client = null;
	public String x_glad_brandingid = null;
	public String x_glad_agent = null;
	public String x_glad_date = null;
	public String x_glad_origin = null;
	String x_glad_sys_token = null;
	
	String x_glad_etag;
	String x_glad_size;
	
	String x_glad_storeconfig = null;
	String x_glad_homeconfig = null;
	String x_glad_useragent = null;

	public final String defaultns = "http://tempuri.org/";
	public WcfClientLibBase() {}

	public void setUserEndPoint(String endpoint) {
		UserEndPoint = endpoint;
	}

	/**
	 * Stores the path URL-encoded as UTF-8, so "a b/c" is sent as "a+b%2Fc"; if the charset were
	 * refused, the raw value is kept.
	 */
	public void setX_glad_altpath(String altpath) {
		try {
			x_glad_altpath = URLEncoder.encode(altpath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			x_glad_altpath = altpath;
		}
	}
	
	/**
	 * Removes every CR and LF so a multi-line config fits on a single header line; null passes
	 * through as null.
	 */
	private static String StripCR(String input) {
		String ret = input;
		if (input != null) {
			ret = input.replaceAll("\r", "");
			ret = ret.replaceAll("\n", "");
		}
		return ret;
	}

	public void setX_glad_storeconfig(String config) {
		x_glad_storeconfig = StripCR(config);
	}

	public void setX_glad_homeconfig(String config) {
		x_glad_homeconfig = StripCR(config);
	}		

	/**
	 * Adds a header only for fields that are set. Etag, size, date and origin are also skipped
	 * when empty. The branding id is sent only when longer than 20 characters, so a 20-character
	 * id is dropped. Token through user agent are sent even when they are empty strings.
	 */
	protected void AddHeaders(HttpURLConnection webRequest) {
		if (x_glad_token != null) webRequest.addRequestProperty("x-glad-token", x_glad_token);
		if (x_glad_hostname != null) webRequest.addRequestProperty("x-glad-hostname", x_glad_hostname);
		if (x_glad_client != null) webRequest.addRequestProperty("x-glad-client", x_glad_client);
		if (x_glad_agent != null) webRequest.addRequestProperty("x-glad-agent", x_glad_agent);
		if (x_glad_storeconfig != null) webRequest.addRequestProperty("x-glad-storeconfig", x_glad_storeconfig);
		if (x_glad_homeconfig != null) webRequest.addRequestProperty("x-glad-homeconfig", x_glad_homeconfig);
		if (x_glad_sys_token != null) webRequest.addRequestProperty("x-glad-systok", x_glad_sys_token);
		if (x_glad_altpath != null) webRequest.addRequestProperty("x-glad-altpath", x_glad_altpath);
		if(x_glad_useragent != null) webRequest.addRequestProperty("x-glad-useragent", x_glad_useragent);
		if(x_glad_etag != null && x_glad_etag.length() != 0) webRequest.addRequestProperty("x-glad-etag", x_glad_etag);
		if(x_glad_size != null && x_glad_size.length() != 0) webRequest.addRequestProperty("x-glad-size", x_glad_size);
		if(x_glad_brandingid != null && x_glad_brandingid.length() > 20) webRequest.addRequestProperty("x-branding-id", x_glad_brandingid);
		if(x_glad_date != null && x_glad_date.length() > 0) webRequest.addRequestProperty("x-glad-date", x_glad_date);
		if(x_glad_origin != null && x_glad_origin.length() > 0) webRequest.addRequestProperty("x-glad-origin", x_glad_origin);
	}

	/**
	 * Returns the parsed reply. On any exception, including a null connection from
	 * getHttpConnection, it builds {Success:false, Reason} from the exception message, or from
	 * toString when that message is null.
	 */
	public JSONObject JsonHttpPost(String uri, String xml) {
		JSONObject jsonObj = null;
		try {
			URL postUrl = new URL(uri);
			HttpURLConnection webRequest = getHttpConnection(postUrl);
			webRequest.setDoOutput(true);
			webRequest.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			webRequest.setRequestMethod("POST");

			AddHeaders(webRequest);
			// The body is encoded once as UTF-8 and its byte count fixes the streaming length, so
			// "é" counts as 2. setFixedLengthStreamingMode must come before getOutputStream.
			byte [] b = xml.getBytes("UTF-8");
			webRequest.setFixedLengthStreamingMode(b.length);
			final OutputStream os = webRequest.getOutputStream();
			os.write(b);
			os.flush();
			os.close();

			jsonObj = JsonGetObjectFromResponse(webRequest);
		} catch (Exception ex) {
			String error = ex.getMessage();
			if (error == null) error = ex.toString();

			try {
				jsonObj = new JSONObject();
				jsonObj.put("Success", false);
				jsonObj.put("Reason", error);
			} catch (JSONException jsonex) {
				jsonObj = null;
			}
		}
		return jsonObj;
	}
	
	/**
	 * Without pins the platform's default trust applies. In the pinned branch any exception is
	 * swallowed and null is returned, including an http URL failing the HttpsURLConnection cast,
	 * so callers must expect null.
	 */
	public static HttpURLConnection getHttpConnection(URL postUrl) throws IOException {
		HttpURLConnection webRequest  = null;
		
		if (MainActivity.m_certpins != null && MainActivity.m_certpins.size() > 0) {
			try {
				TrustManager[] tm = { new PubKeyManager() };
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tm, null);
                
                HttpsURLConnection webRequestAlias = null;
                webRequestAlias = (HttpsURLConnection) postUrl.openConnection();
                webRequest = webRequestAlias;
                webRequestAlias.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            catch(Exception e) {
            }			
		}
		else {
			webRequest = (HttpURLConnection) postUrl.openConnection();
		}					
		return webRequest;
	}
	

	/**
	 * Lines are joined with no separator, so every line break in the body is dropped. Decoding
	 * uses the platform default charset. The stream is closed afterwards.
	 */
	public static String readFromInputStream(InputStream stm) {
		BufferedReader r = new BufferedReader(new InputStreamReader(stm));
		StringBuilder total = new StringBuilder();
		String line;
		
		try {
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(r);
		}
		return total.toString();
	}

	/**
	 * Closes each stream that is there, ignoring errors: for the streams of a transfer that failed.
	 */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable c : streams) {
			try {
				if (c != null) c.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * getInputStream throws for HTTP error statuses, so those replies become Success false with
	 * the exception message. A reply whose top value is not a JSON object fails the cast and is
	 * reported the same way. Unlike JsonHttpPost, there is no toString fallback when the message
	 * is null.
	 */
	private static JSONObject JsonGetObjectFromResponse(HttpURLConnection webRequest) {
		JSONObject jsonObj = null;
		try {
			InputStream stm = webRequest.getInputStream();
			if (stm == null) return null;
			JSONTokener tokener = new JSONTokener(readFromInputStream(stm));
			jsonObj = (JSONObject) tokener.nextValue();
		} catch (Exception ex) {
			String error = ex.getMessage();
			try {
				jsonObj = new JSONObject();
				jsonObj.put("Success", false);
				jsonObj.put("Reason", error);
			} catch (JSONException jsonex) {
				jsonObj = null;
			}
		}
		return jsonObj;
	}
}

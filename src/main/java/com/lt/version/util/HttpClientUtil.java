/*
 * Wraps one process-wide Apache HttpClient, built once at class load, for GET and POST calls. The
 * static block sets HTTP/1.1, a UTF-8 content charset, connect and read timeouts, and http and
 * https schemes over a thread-safe pooled connection manager. get, post and postImage return raw
 * responses. getString, getJSON, postString and both postJSON methods read the body as text or a
 * JSONObject. post swallows errors and returns null, which postString turns into an exception.
 * setProxy and removeProxy change the shared client's parameters, so they affect every later
 * request.
 */
package com.lt.version.util;

import com.telrelix.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientUtil {
	private static final String ENCODEING = "UTF-8";
	/**
	 * 10 * 1000 = 10,000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIME_OUT = 10 * 1000;

	public static final DefaultHttpClient httpClient;
	static {
		// 初始化工作
		HttpParams params = new BasicHttpParams();
		// 设置一些基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params,
				"Apache-HttpClient/Android");
		// 超时设置

		/* 连接超时 */
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		/* 读取超时 */
		HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		// 关闭陈旧连接检查
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		// 使用线程安全的连接管理来创建HttpClient
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		// Every caller shares this client and its pool. A response's entity has to be read or
		// consumed before its pooled connection is freed for reuse.
		httpClient = new DefaultHttpClient(conMgr, params);
	}

	/**
	 * Returns the response with its body unread; exceptions propagate to the caller.
	 */
	public static HttpResponse get(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		HttpResponse res = httpClient.execute(get);
		return res;
	}

	public static JSONObject getJSON(String url) throws Exception {
		return new JSONObject(getString(url));
	}

	public static String getString(String url) throws Exception {
		HttpResponse res = get(url);
		// UTF-8 is only the fallback: a charset declared by the response takes precedence.
		return EntityUtils.toString(res.getEntity(), ENCODEING);
	}

	/**
	 * Returns null after logging the URL on an encoding, protocol or I/O failure; other runtime
	 * exceptions still propagate.
	 */
	public static HttpResponse post(String url, List params) {
		HttpPost post = new HttpPost(url);
		try {
			// 设置编码格式
			post.setEntity(new UrlEncodedFormEntity(params, ENCODEING));
			try {
				HttpResponse res = httpClient.execute(post);
				return res;
			} catch (ClientProtocolException e) {
				Log.i("HttpResponse", "ClientProtocolException : " + url);
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("HttpResponse", "IOException : " + url);
				
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			Log.i("HttpResponse", "UnsupportedEncodingException : " + url);
			e.printStackTrace();
		}
		return null;
	}

	public static HttpResponse postImage(String url, File file) throws Exception {
		HttpPost post = new HttpPost(url);
		// Sends the file as a raw octet-stream body, not a multipart form, and leaves the response
		// unread.
		FileEntity entity = new FileEntity(file, "application/octet-stream");
		post.setEntity(entity);
		HttpResponse res = httpClient.execute(post);
		return res;
	}

	public static JSONObject postJSON(String url, File file) throws Exception {
		HttpPost post = new HttpPost(url);
		FileEntity entity = new FileEntity(file, "application/octet-stream");
		post.setEntity(entity);
		HttpResponse res = httpClient.execute(post);
		// Throws if the body is not a JSON object; no fallback charset is passed when reading it.
		return new JSONObject(EntityUtils.toString(res.getEntity()));
	}

	public static JSONObject postJSON(String url, List params) throws Exception {
		// A failure inside post reaches the caller as an exception from postString, never as null.
		return new JSONObject(postString(url, params));
	}

	public static String postString(String url, List params) throws Exception {
		HttpResponse res = post(url, params);
		// post returns null when the request fails (it logs the cause): that is an IOException
		// here. No charset is given, so the response's own charset or the library default applies.
		if (res == null) {
			throw new IOException("post failed : " + url);
		}
		return EntityUtils.toString(res.getEntity());
	}

	public static void removeProxy() {
		httpClient.getParams().removeParameter(
				ConnRoutePNames.DEFAULT_PROXY);
	}

	/**
	 * The proxy is stored in the shared client's parameters, so it applies to requests from every
	 * thread until removeProxy is called.
	 */
	public static void setProxy(final String ip, final int port) {
		HttpHost proxy = new HttpHost(ip, port);
		httpClient.getParams().setParameter(
				ConnRoutePNames.DEFAULT_PROXY, proxy);
	}

}

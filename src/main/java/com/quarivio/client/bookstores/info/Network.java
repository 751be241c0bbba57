/*
 * Sends HTTP requests from an Android client to one fixed API host and hands XML replies to the
 * SAX handler supplied by a Base object. Failures are reported to that same object as
 * ProtocolError values. getNetwork must run first: it stores the context, creates the singleton
 * and, once, builds a shared pooled DefaultHttpClient and fetches the ConnectivityManager, and the
 * request methods rely on both static fields. Before building a request, each method asks
 * useWapGateway whether to rewrite the URL to the gateway host and add an X-Online-Host header;
 * that call may also install or remove a proxy on the shared client. Two upload methods use
 * HttpURLConnection instead, with a Basic Authorization header built by baseEncode and
 * per-instance stream fields that are closed in a finally block.
 */
package com.quarivio.client.bookstores.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.quarivio.client.bookstores.comments.Base;
import com.quarivio.client.bookstores.comments.ProtocolError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Nearly all state is static and shared by every caller, including the client, the credentials and
 * the gateway settings. The exceptions are the upload stream fields and encodeNAP, which belong to
 * the singleton returned by getNetwork.
 */
public class Network {
	/**
	 * Used by the auth interceptors to match the target port and in every X-Online-Host header.
	 * httpInit also reads it once to key the per-route connection limit.
	 */
	public static int HOST_PORT = 80;
	/**
	 * Host compared with each request's target host in the interceptors. It is also sent as the
	 * real destination in X-Online-Host when requests go through the gateway.
	 */
	public static final String HOST_IP = "api.shelf.example";
	/**
	 * Written by useWapGateway: 1 after it sees an active Wi-Fi network, 0 in every other case.
	 */
	public static int nowNetworkType = 0;
	/**
	 * Lazily created by getNetwork and never replaced afterwards.
	 */
	private static Network network = null;
	/**
	 * Null until the first getNetwork call runs httpInit. While it is null, useWapGateway returns
	 * false without checking the network.
	 */
	static DefaultHttpClient defaultHttpClient = null;

	/**
	 * Replaced by useWapGateway with the system proxy host whenever one is set. The URL rewrites
	 * use this host only, without a port.
	 */
	public static String CMWAP_GATEWAY = "10.0.0.172";
	/**
	 * Also overwritten from the system proxy. It is read only when building the proxy HttpHost;
	 * rewritten URLs carry no port.
	 */
	public static int CMWAP_GATEWAY_PORT = 8080;
	/**
	 * Reset to false at the start of each useWapGateway call and set to true only in its
	 * fixed-address proxy branch. When true, the HttpURLConnection upload methods open their
	 * connection through the system proxy.
	 */
	public static boolean is_ctwap = false;

	/**
	 * Holds the last non-null extra info of the active network, or "WIFI" once a Wi-Fi network is
	 * seen.
	 */
	public static String apnString = "";
	/**
	 * Sent as the X-Kai-Client header value by every request method except httpGetUrlAsByte and
	 * getPhoto.
	 */
	public static String kai_head = "kai";
	/**
	 * Fetched only while the client is first built in getNetwork. LocationHttpPostUpdate checks it
	 * for null; callGear does not.
	 */
	private static ConnectivityManager conManager;
	/**
	 * Cached proxy host. While it is non-null, useWapGateway does not reinstall the proxy. It is
	 * cleared in every other branch, so the proxy is set again the next time the fixed-address
	 * case occurs.
	 */
	private static HttpHost ctWAPProxy;

	/**
	 * Cached credentials shared by the interceptor and the upload methods. The interceptor fills
	 * them lazily from SharedPreferences while username is null; the setters below replace them.
	 */
	private static String username;
	private static String password;

	/**
	 * Overwritten on every getNetwork call. The interceptor needs it to open SharedPreferences, so
	 * getNetwork must run before any request.
	 */
	private static Context appContext;

	/**
	 * SharedPreferences file and keys from which the interceptor loads the stored user name and
	 * password.
	 */
	public static final String SETTING_INFOS = "SETTING_Infos";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";
	public static boolean isHDPI = false;

	/**
	 * Added at index 0 of the client's interceptor list, so it runs before each request sent
	 * through defaultHttpClient. For the API host and port, or for the gateway host, it sets a
	 * Basic scheme on the target AuthState. Credentials are then sent with the first request
	 * instead of after a challenge. If no user name can be found, only the scheme is set.
	 */
	private static HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
		public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
			Locale lc = Locale.getDefault();
			// For example, a default locale of en_US yields "en-US", which is sent lowercased as
			// "en-us".
			String language = lc.getLanguage() + "-" + lc.getCountry();
			request.setHeader("Accept-Language", language.toLowerCase());

			// The request methods below check Content-Encoding for "gzip" and unzip the body
			// themselves.
			request.setHeader("Accept-Encoding", "gzip");

			// Both values come from the execution context. After a gateway rewrite, the target
			// host is the gateway, which is why a second branch matches it.
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
			HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			if (HOST_IP.equals(targetHost.getHostName()) && HOST_PORT == targetHost.getPort()) {
				authState.setAuthScheme(new BasicScheme());
				// Loads the credentials from preferences only once: after a non-null user name is
				// stored, later requests reuse it. A null user name means the lookup runs again on
				// the next request.
				if (username == null) {
					SharedPreferences preferences;
					preferences = appContext.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
					username = preferences.getString(NAME, null);
					password = preferences.getString(PASSWORD, null);
				}
				if (username != null) {
					authState.setCredentials(new UsernamePasswordCredentials(username, password));
				}
			} else if (CMWAP_GATEWAY.equals(targetHost.getHostName())) {
				authState.setAuthScheme(new BasicScheme());
				if (username == null) {
					SharedPreferences preferences;
					preferences = appContext.getSharedPreferences(SETTING_INFOS, Context.MODE_PRIVATE);
					username = preferences.getString(NAME, null);
					password = preferences.getString(PASSWORD, null);
				}
				if (username != null) {
					authState.setCredentials(new UsernamePasswordCredentials(username, password));
				}
			}
		}
	};

	/**
	 * Builds the single shared client. Connect timeout is 30000 ms, socket read timeout 50000 ms,
	 * and the wait for a pooled connection 30000 ms. The expect-continue handshake is turned off,
	 * so POST bodies are sent without waiting for a 100 response.
	 */
	private static void httpInit() {
		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(30000));
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(50000));
		params.setLongParameter(ConnManagerPNames.TIMEOUT, 30000);
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// 8 * 3 * 1024 = 24576 bytes per socket buffer.
		params.setParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, new Integer(8 * 3 * 1024));

		// The pool allows 200 connections in total and 20 per route. The route to the API host and
		// port may use up to 50.
		ConnManagerParams.setMaxTotalConnections(params, 200);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
		HttpHost apiHost = new HttpHost(HOST_IP, HOST_PORT);
		connPerRoute.setMaxForRoute(new HttpRoute(apiHost), 50);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets several threads share this one client, which is held in a
		// static field.
		ClientConnectionManager clientManager = new ThreadSafeClientConnManager(params, schemeRegistry);

		defaultHttpClient = new DefaultHttpClient(clientManager, params);
		defaultHttpClient.addRequestInterceptor(preemptiveAuth, 0);
		// executionCount counts attempts including the first. Because of the >= 2 test, a failed
		// first attempt may be retried once and a failed second attempt never is.
		defaultHttpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount >= 2) {
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					return true;
				}
				if (exception instanceof UnknownHostException) {
					return true;
				}
				if (exception instanceof UnknownServiceException) {
					return true;
				}
				// SSLHandshakeException is not a SocketException, so it still reaches the next
				// check and is never retried.
				if (exception instanceof SocketException)
					return true;
				if (exception instanceof SSLHandshakeException) {
					return false;
				}
				// Any other IOException is retried only when the request has no body, as with GET.
				// POSTs and other entity-carrying requests are not sent twice.
				HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				if (!(request instanceof HttpEntityEnclosingRequest)) {
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Stores the given context on every call, but builds the client and fetches the
	 * ConnectivityManager only while the client is null.
	 */
	public static Network getNetwork(Context cxt) {
		appContext = cxt;
		if (network == null) {
			network = new Network();
		}
		if (defaultHttpClient == null) {
			httpInit();
			conManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);

		}
		return network;
	}

	/**
	 * Posts form fields and streams the XML reply into the handler's DefaultHandler. Every outcome
	 * is reported through the handler: parsed content or a ProtocolError set with setError.
	 */
	public void register(String strUrl, ArrayList<NameValuePair> item, Base handler) {
		if (useWapGateway()) {
			String path = strUrl.substring(strUrl.indexOf("/", 8));
			strUrl = "http://" + CMWAP_GATEWAY + path;
		}
		HttpPost httpRequest = new HttpPost(strUrl);
		if (useWapGateway()) {
			// Tells the gateway the real destination, because the URL now names the gateway.
			httpRequest.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
		}
		try {
			// UTF-8 form encoding. An encoding failure is an IOException and ends up in the catch
			// block below.
			HttpEntity httpentity = new UrlEncodedFormEntity(item, HTTP.UTF_8);
			httpRequest.setEntity(httpentity);
			httpRequest.setHeader("X-Kai-Client", kai_head);
			Locale lc = Locale.getDefault();
			String language = lc.getLanguage() + "-" + lc.getCountry();
			httpRequest.setHeader("Accept-Language", language.toLowerCase());

			// Executes synchronously on the calling thread. The retry handler set in httpInit may
			// repeat the request.
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);
			int code = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 is an error. abort() drops the response without reading
			// its body.
			if (code != HttpStatus.SC_OK) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.server.response");
				// This test runs before each message in this file: an "en" default language gets
				// the English text, and every other language gets the Chinese text.
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("server error:" + code);
				} else {
					error.setErrorMessage("服务器错误:" + code);
				}
				handler.setError(error);
				httpRequest.abort();

			} else if (!checkResponeHeader(httpResponse)) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.http.response.header");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("http response header error");
				} else {
					error.setErrorMessage("无法和开开服务器正常通信，这通常是因为你使用的网络有限制，或者需要你确认使用协议等情况造成的。");
				}
				handler.setError(error);
				httpRequest.abort();
			} else {
				// Matches any Content-Type containing "text/xml", such as "text/xml;
				// charset=utf-8". A missing Content-Type counts as a server error.
				if (httpResponse.getEntity().getContentType() != null
						&& httpResponse.getEntity().getContentType().getValue().toLowerCase().indexOf("text/xml") >= 0) {
					HttpEntity resEntity = httpResponse.getEntity();
					InputStream retSrc = null;
					if (httpResponse.getEntity().getContentEncoding() != null
							&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase().indexOf("gzip") >= 0) {
						// The whole entity is read into memory first, so the connection is
						// released before parsing starts.
						retSrc = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(resEntity)));
					} else {
						retSrc = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
					}

					if (retSrc != null) {
						// A new SAX parser is created per call. The handler's DefaultHandler
						// receives both content and error events, so errors it raises come back as
						// SAXException.
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser;
						parser = factory.newSAXParser();
						XMLReader xmlReader = parser.getXMLReader();
						xmlReader.setContentHandler(handler.getDefaultHandler());
						xmlReader.setErrorHandler(handler.getDefaultHandler());
						InputSource is = new InputSource(retSrc);
						xmlReader.parse(is);

					}
				} else {
					ProtocolError error = new ProtocolError();
					error.setRequest(strUrl);
					error.setErrorCode("error.server.response");
					if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
						error.setErrorMessage("server error:" + code);
					} else {
						error.setErrorMessage("服务器错误:" + code);
					}
					handler.setError(error);
					httpRequest.abort();
				}

			}
		} catch (IOException ie) {
			ProtocolError error = new ProtocolError();
			if (ie instanceof SocketTimeoutException) {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);
			} else {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("connectionless network service");
				} else {
					error.setErrorMessage("网络不通，请设置后尝试手动刷新");
				}
				handler.setError(error);
			}
		} catch (SAXException e) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.parser");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("SAX error");
			} else {
				error.setErrorMessage("SAX未知错误");
			}
			handler.setError(error);
		} catch (ParserConfigurationException e) {
		} catch (FactoryConfigurationError e) {
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Fetches a URL and returns the decoded XML body as an in-memory stream, or null. This
	 * overload has no handler, so null is the caller's only sign that something failed.
	 */
	public InputStream httpGetUpdate(String strUrl) {
		InputStream retSrc = null;
		if (useWapGateway()) {
			String path = strUrl.substring(strUrl.indexOf("/", 8));
			strUrl = "http://" + CMWAP_GATEWAY + path;
		}
		HttpGet httpGet = new HttpGet(strUrl);
		Locale lc = Locale.getDefault();
		String language = lc.getLanguage() + "-" + lc.getCountry();
		httpGet.setHeader("Accept-Language", language.toLowerCase());
		httpGet.setHeader("X-Kai-Client", kai_head);
		if (useWapGateway()) {
			httpGet.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
		}
		try {
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.server.response");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("server error:" + code);
				} else {
					error.setErrorMessage("服务器错误:" + code);
				}
				httpGet.abort();

			} else if (!checkResponeHeader(httpResponse)) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.http.response.header");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("http response header error");
				} else {
					error.setErrorMessage("无法和开开服务器正常通信，这通常是因为你使用的网络有限制，或者需要你确认使用协议等情况造成的。");
				}
				httpGet.abort();
			} else {
				if (httpResponse.getEntity().getContentType() != null
						&& httpResponse.getEntity().getContentType().getValue().toLowerCase().indexOf("text/xml") >= 0) {
					HttpEntity resEntity = httpResponse.getEntity();

					if (httpResponse.getEntity().getContentEncoding() != null
							&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase().indexOf("gzip") >= 0) {
						// The returned stream wraps a byte array, so the caller can read it after
						// the HTTP connection has been released.
						retSrc = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(resEntity)));
					} else {
						retSrc = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
					}

				} else {
					ProtocolError error = new ProtocolError();
					error.setRequest(strUrl);
					error.setErrorCode("error.server.response");
					if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
						error.setErrorMessage("server error:" + code);
					} else {
						error.setErrorMessage("服务器错误:" + code);
					}
					httpGet.abort();

				}

			}
		} catch (IOException ie) {
			ProtocolError error = new ProtocolError();
			if (ie instanceof SocketTimeoutException) {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
			} else {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("connectionless network service");
				} else {
					error.setErrorMessage("网络不通，请设置后尝试手动刷新");
				}

			}
		} catch (FactoryConfigurationError e) {
		} catch (NullPointerException e) {
		}

		// Null after any error status, missing "kai" header, non-XML type or IOException.
		return retSrc;
	}

	/**
	 * Posts form fields, returns the decoded reply bytes and also parses the same bytes into the
	 * handler. Null is returned whenever an error was reported or parsing failed.
	 */
	public byte[] httpPostUpdate(String strUrl, ArrayList<NameValuePair> item, Base handler) {

		byte[] con = null;
		if (useWapGateway()) {
			String path = strUrl.substring(strUrl.indexOf("/", 8));
			strUrl = "http://" + CMWAP_GATEWAY + path;
		}
		HttpPost httpPost = new HttpPost(strUrl);
		httpPost.setHeader("X-Kai-Client", kai_head);
		Locale lc = Locale.getDefault();
		String language = lc.getLanguage() + "-" + lc.getCountry();
		httpPost.setHeader("Accept-Language", language.toLowerCase());
		if (useWapGateway()) {
			httpPost.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
		}
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(item, HTTP.UTF_8);
			httpPost.setEntity(httpEntity);

			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.server.response");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("server error:" + code);
				} else {
					error.setErrorMessage("服务器错误:" + code);
				}
				handler.setError(error);
				httpPost.abort();
				// Returns the still-null con, so callers see null exactly when setError was called
				// on this path.
				return con;
			} else {
				if (!checkResponeHeader(httpResponse)) {
					ProtocolError error = new ProtocolError();
					error.setRequest(strUrl);
					error.setErrorCode("error.http.response.header");
					if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
						error.setErrorMessage("http response header error");
					} else {
						error.setErrorMessage("无法和开开服务器正常通信，这通常是因为你使用的网络有限制，或者需要你确认使用协议等情况造成的。");
					}
					handler.setError(error);
					httpPost.abort();
					return con;
				} else {
					if (httpResponse.getEntity().getContentType() != null
							&& httpResponse.getEntity().getContentType().getValue().toLowerCase().indexOf("text/xml") >= 0) {

						HttpEntity resEntity = httpResponse.getEntity();

						InputStream is = null;
						if (httpResponse.getEntity().getContentEncoding() != null
								&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase().indexOf("gzip") >= 0) {
							is = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(resEntity)));
						} else {
							is = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
						}

						// readInStream drains and closes the stream. The bytes are kept so they
						// can be both parsed and returned.
						con = readInStream(is);
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser;
						parser = factory.newSAXParser();
						XMLReader xmlReader = parser.getXMLReader();
						xmlReader.setContentHandler(handler.getDefaultHandler());
						xmlReader.setErrorHandler(handler.getDefaultHandler());
						InputSource source = new InputSource(new ByteArrayInputStream(con));
						xmlReader.parse(source);

					} else {
						ProtocolError error = new ProtocolError();
						error.setRequest(strUrl);
						error.setErrorCode("error.server.response");
						if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
							error.setErrorMessage("server error:" + code);
						} else {
							error.setErrorMessage("服务器错误:" + code);
						}
						handler.setError(error);
						httpPost.abort();
						return con;
					}
				}
			}
		} catch (IOException ie) {
			ProtocolError error = new ProtocolError();
			if (ie instanceof SocketTimeoutException) {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);
				// Unlike the branch below, this timeout path does not abort the request before
				// returning.
				return null;
			} else {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("connectionless network service");
				} else {
					error.setErrorMessage("网络不通，请设置后尝试手动刷新");
				}
				handler.setError(error);
				httpPost.abort();
				return null;
			}
		} catch (SAXException e) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.parser");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("SAX error");
			} else {
				error.setErrorMessage("SAX未知错误");
			}
			handler.setError(error);
			// A parse failure discards the bytes already read, so callers never get a body that
			// failed to parse.
			con = null;
		} catch (ParserConfigurationException e) {
			con = null;
		} catch (FactoryConfigurationError e) {
			con = null;
		} catch (NullPointerException e) {
			con = null;
		}

		return con;
	}

	/**
	 * Same flow as register, but with GET. The body is buffered through readInStream before
	 * parsing.
	 */
	public void httpGetUpdate(String strUrl, Base handler) {
		if (useWapGateway()) {
			String path = strUrl.substring(strUrl.indexOf("/", 8));
			strUrl = "http://" + CMWAP_GATEWAY + path;
		}
		HttpGet httpGet = new HttpGet(strUrl);
		Locale lc = Locale.getDefault();
		String language = lc.getLanguage() + "-" + lc.getCountry();
		httpGet.setHeader("Accept-Language", language.toLowerCase());
		httpGet.setHeader("X-Kai-Client", kai_head);
		if (useWapGateway()) {
			httpGet.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
		}
		try {
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.server.response");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("server error:" + code);
				} else {
					error.setErrorMessage("服务器错误:" + code);
				}
				handler.setError(error);
				httpGet.abort();
			} else if (!checkResponeHeader(httpResponse)) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.http.response.header");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("http response header error");
				} else {
					error.setErrorMessage("无法和开开服务器正常通信，这通常是因为你使用的网络有限制，或者需要你确认使用协议等情况造成的。");
				}
				handler.setError(error);
				httpGet.abort();
			} else {
				if (httpResponse.getEntity().getContentType() != null
						&& httpResponse.getEntity().getContentType().getValue().toLowerCase().indexOf("text/xml") >= 0) {
					HttpEntity resEntity = httpResponse.getEntity();
					InputStream retSrc = null;
					if (httpResponse.getEntity().getContentEncoding() != null
							&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase().indexOf("gzip") >= 0) {
						retSrc = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(resEntity)));
					} else {
						retSrc = new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
					}
					// If readInStream returns null after an IOException or OutOfMemoryError, the
					// ByteArrayInputStream built below throws NullPointerException, which the last
					// catch absorbs.
					byte[] con = readInStream(retSrc);

					if (retSrc != null) {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						SAXParser parser;
						parser = factory.newSAXParser();
						XMLReader xmlReader = parser.getXMLReader();
						xmlReader.setContentHandler(handler.getDefaultHandler());
						xmlReader.setErrorHandler(handler.getDefaultHandler());
						InputSource is = new InputSource(new ByteArrayInputStream(con));
						xmlReader.parse(is);

					}
				} else {
					ProtocolError error = new ProtocolError();
					error.setRequest(strUrl);
					error.setErrorCode("error.server.response");
					if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
						error.setErrorMessage("server error:" + code);
					} else {
						error.setErrorMessage("服务器错误:" + code);
					}
					handler.setError(error);
					httpGet.abort();
				}

			}
		} catch (IOException ie) {
			ProtocolError error = new ProtocolError();
			if (ie instanceof SocketTimeoutException) {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);
			} else {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("connectionless network service");
				} else {
					error.setErrorMessage("网络不通，请设置后尝试手动刷新");
				}
				handler.setError(error);
			}
		} catch (SAXException e) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.parser");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("SAX error");
			} else {
				error.setErrorMessage("SAX未知错误");
			}
			handler.setError(error);
		} catch (ParserConfigurationException e) {
		} catch (FactoryConfigurationError e) {
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Kept as fields so that cancelUpdateLocation can close them in finally. They are shared by
	 * every caller of the singleton.
	 */
	private OutputStream locationBos;
	private InputStream locationIs;
	private HttpURLConnection locationConn;

	/**
	 * Closes the output stream, then the input stream; an IOException on the first close skips the
	 * second. It then disconnects and clears only the connection field, so the stream fields keep
	 * their old values.
	 */
	private void cancelUpdateLocation() {
		try {
			if (locationBos != null) {
				locationBos.close();
			}
			if (locationIs != null) {
				locationIs.close();
			}
		} catch (IOException e) {
		}
		if (locationConn != null) {
			locationConn.disconnect();
			locationConn = null;
		}
	}


	/**
	 * Sends a string body over HttpURLConnection with a hand-built Basic header and parses the XML
	 * reply into the handler. No request is attempted unless an active, connected network exists.
	 */
	public void LocationHttpPostUpdate(String strUrl, String item, final Base handler) {

		// With no manager or no active network, the error is reported at once and no connection is
		// opened.
		if (conManager == null || conManager.getActiveNetworkInfo() == null) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.timeout");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("connectionless network service");
			} else {
				error.setErrorMessage("网络不通，请设置后尝试手动刷新");
			}
			handler.setError(error);

		} else if (conManager.getActiveNetworkInfo().isConnected() == false) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.timeout");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("connectionless network service");
			} else {
				error.setErrorMessage("网络不通，请设置后尝试手动刷新");
			}
			handler.setError(error);
		} else {
			// Rebuilds the header value only when neither credential equals the empty string.
			// Otherwise encodeNAP keeps its previous value, which starts empty. For example, "ab"
			// and "cd" give "ab:cd", which encodes to "YWI6Y2Q=".
			if ("".equals(username) == false && "".equals(password) == false) {
				String credentials = username + ":" + password;
				encodeNAP = baseEncode(credentials);
			}

			if (useWapGateway()) {
				String path = strUrl.substring(strUrl.indexOf("/", 8));
				strUrl = "http://" + CMWAP_GATEWAY + path;
			}
			try {

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Encodes the body with the platform default charset.
				bos.write(item.getBytes());

				byte[] sendTo = bos.toByteArray();
				java.net.URL url = new URL(strUrl);
				// is_ctwap was just refreshed by the useWapGateway call above. When true, the
				// connection goes through the system proxy instead of a rewritten URL.
				if (Network.is_ctwap) {
					java.net.Proxy sysProxy = null;
					String proxyHost = android.net.Proxy.getDefaultHost();
					int proxyPort = android.net.Proxy.getDefaultPort();
					sysProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
					locationConn = (HttpURLConnection) url.openConnection(sysProxy);
				} else {
					locationConn = (HttpURLConnection) url.openConnection();
				}
				if (locationConn != null) {
					locationConn.setDoOutput(true);
					locationConn.setDoInput(true);
					// Read timeout of 15000 ms. No connect timeout is set here, so the platform
					// default applies.
					locationConn.setReadTimeout(15000);
					locationConn.setRequestProperty("Authorization", "Basic " + encodeNAP);
					locationConn.setRequestProperty("realm", "Better API Auth");

					locationConn.addRequestProperty("X-Kai-Client", kai_head);
					Locale lc = Locale.getDefault();
					String language = lc.getLanguage() + "-" + lc.getCountry();
					locationConn.addRequestProperty("Accept-Language", language.toLowerCase());
					if (useWapGateway()) {
						locationConn.addRequestProperty("X-Online-Host", HOST_IP + ":" + HOST_PORT);
					}
					// Opening the output stream starts the request. getInputStream then waits for
					// the reply and throws IOException for error statuses, which leads to the
					// catch below.
					locationBos = locationConn.getOutputStream();
					locationBos.write(sendTo);
					locationBos.flush();
					locationIs = locationConn.getInputStream();

					// Stops without parsing only when there is no stream and the thread was
					// interrupted; the finally block still runs.
					if (locationIs == null && Thread.currentThread().isInterrupted()) {
						return;
					}
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser;

					parser = factory.newSAXParser();

					XMLReader xmlReader = parser.getXMLReader();
					xmlReader.setContentHandler(handler.getDefaultHandler());
					xmlReader.setErrorHandler(handler.getDefaultHandler());
					InputSource is = new InputSource(locationIs);
					xmlReader.parse(is);

				}
			} catch (MalformedURLException e) {
			} catch (IOException ie) {
				// Every IOException here is reported as a socket timeout, whatever its actual
				// cause.
				ProtocolError error = new ProtocolError();

				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);

			} catch (ParserConfigurationException e) {
			} catch (FactoryConfigurationError e) {
			} catch (SAXException e) {
			} finally {
				// Runs on every path, including the early return, so that the connection and its
				// streams are released.
				cancelUpdateLocation();
			}

		}
	}


	/**
	 * Downloads any URL, such as an image, as raw bytes. Null is returned for a missing entity, a
	 * status other than 200 or a caught exception; no error is reported anywhere.
	 */
	public byte[] httpGetUrlAsByte(String imgUrl) {
		// Keeps the URL as it was before the gateway rewrite, so that a foreign host name can
		// still be taken from it.
		String justUrlString = imgUrl;

		if (useWapGateway()) {
			String path = imgUrl.substring(imgUrl.indexOf("/", 8));
			imgUrl = "http://" + CMWAP_GATEWAY + path;
		}
		try {
			HttpGet httpGet = new HttpGet(imgUrl);

			Locale lc = Locale.getDefault();
			String language = lc.getLanguage() + "-" + lc.getCountry();
			httpGet.setHeader("Accept-Language", language.toLowerCase());

			if (useWapGateway()) {
				// Foreign hosts are fetched through the gateway with their own host header
				if (justUrlString.indexOf("shelf.example") == -1) {

					String withoutScheme = justUrlString.substring(justUrlString.indexOf("/") + 2);
					String host = withoutScheme.substring(0, withoutScheme.indexOf("/"));
					// Fetches the gateway-rewritten URL with a plain URLConnection and sends the
					// foreign host in X-Online-Host instead of the API host.
					return getPhoto(imgUrl, host);
				} else {
					httpGet.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
				}
			}

			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			int code = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();

			if (null != entity && code == HttpStatus.SC_OK) {
				InputStream retSrc = null;

				if (httpResponse.getEntity().getContentEncoding() != null
						&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase().indexOf("gzip") >= 0) {
					retSrc = new GZIPInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(entity)));
					return readInStream(retSrc);
				} else {
					// Streams the entity directly. readInStream closes the stream, which consumes
					// the entity and frees the pooled connection.
					retSrc = entity.getContent();
					return readInStream(retSrc);
				}
			} else {
				httpGet.abort();
				return null;
			}
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}

		return null;

	}

	/**
	 * Opens the URL with a 10000 ms connect timeout and reads the whole body. Any exception leaves
	 * b null and is not reported.
	 */
	private byte[] getPhoto(String imgUrl, String host) {

		byte[] b = null;
		try {
			URL url = new URL(imgUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10000);
			conn.addRequestProperty("X-Online-Host", host);
			conn.connect();
			InputStream inStream = conn.getInputStream();

			b = readInStream(inStream);
		} catch (Exception e) {

		}
		return b;
	}

	/**
	 * Copies the stream to EOF in 30 * 1024 = 30720-byte chunks and returns the bytes. It returns
	 * null on IOException or OutOfMemoryError, and closes the given stream in every case.
	 */
	private byte[] readInStream(InputStream inStream) {
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[30 * 1024];

			int len = -1;

			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			byte[] data = outStream.toByteArray();

			return data;
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		} finally {
			try {
				outStream.close();
				inStream.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Per-instance Basic header value reused by both HttpURLConnection methods. It is refreshed
	 * only when both credentials are non-empty.
	 */
	private String encodeNAP = "";
	/**
	 * Open upload streams and connection kept as fields so cancelUpdatePhoto can close them.
	 */
	private InputStream photoIs;
	private HttpURLConnection photoConn;
	private OutputStream photoBos;

	/**
	 * Builds a multipart/form-data body by hand from the text parameters and an optional photo,
	 * posts it over HttpURLConnection and parses the XML reply into the handler. conManager must
	 * already be set by getNetwork.
	 */
	public void callGear(String strUrl, Map<String, String> params, byte[] fileData, String fileName, final Base handler) {
		if (conManager.getActiveNetworkInfo() == null) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.timeout");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("connectionless network service");
			} else {
				error.setErrorMessage("网络不通，请设置后尝试手动刷新");
			}
			handler.setError(error);

		} else if (conManager.getActiveNetworkInfo().isConnected() == false) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.timeout");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("connectionless network service");
			} else {
				error.setErrorMessage("网络不通，请设置后尝试手动刷新");
			}
			handler.setError(error);
		} else {
			if ("".equals(username) == false && "".equals(password) == false) {
				String credentials = username + ":" + password;
				encodeNAP = baseEncode(credentials);
			}

			if (useWapGateway()) {
				String path = strUrl.substring(strUrl.indexOf("/", 8));
				strUrl = "http://" + CMWAP_GATEWAY + path;
			}

			// The same boundary goes into the Content-Type header below, and no field value or
			// file byte sequence may contain it.
			final String BOUNDARY = "7d96a313089c";
			StringBuilder builder = new StringBuilder();

			// Each entry becomes one part. For {"id": "7"} the text is "--7d96a313089c", CRLF, the
			// Content-Disposition line with name="id", a blank line, "7", CRLF. Part order follows
			// the map's iteration order.
			Iterator<Entry<String, String>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, String> entry = iter.next();
				builder.append("--");

				builder.append(BOUNDARY);

				builder.append("\r\n");

				builder.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");

				builder.append(entry.getValue());

				builder.append("\r\n");

			}


			// The file part is named "photo" and typed image/pjpeg. Its raw bytes are appended
			// after this header when the body is assembled.
			if (fileName != null) {
				builder.append("--");
				builder.append(BOUNDARY);
				builder.append("\r\n");
				builder.append("Content-Disposition: form-data;name=\"photo\";filename=\"");
				builder.append(fileName);
				builder.append("\"\r\n");
				builder.append("Content-Type: image/pjpeg\r\n\r\n");
			}
			try {
				// The leading CRLF ends the file data, and the trailing "--" after the boundary
				// closes the multipart body.
				String end = "\r\n--" + BOUNDARY + "--\r\n";
				byte[] end_data = end.getBytes();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				bos.write(builder.toString().getBytes());

				// If a file name is given but the data is null, the photo part is sent with empty
				// content.
				if (fileName != null && fileData != null) {
					bos.write(fileData);
				}

				bos.write(end_data);

				byte[] sendTo = bos.toByteArray();
				java.net.URL url = new URL(strUrl);
				if (Network.is_ctwap) {
					java.net.Proxy sysProxy = null;
					String proxyHost = android.net.Proxy.getDefaultHost();
					int proxyPort = android.net.Proxy.getDefaultPort();
					sysProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
					photoConn = (HttpURLConnection) url.openConnection(sysProxy);
				} else {
					photoConn = (HttpURLConnection) url.openConnection();
				}
				if (photoConn != null) {
					photoConn.setDoOutput(true);
					photoConn.setDoInput(true);

					// Uses encodeNAP as refreshed above. If both credentials were empty on every
					// call so far, the header value is just "Basic ".
					photoConn.setRequestProperty("Authorization", "Basic " + encodeNAP);
					photoConn.setRequestProperty("realm", "Better API Auth");

					photoConn.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					photoConn.addRequestProperty("X-Kai-Client", kai_head);
					Locale lc = Locale.getDefault();
					String language = lc.getLanguage() + "-" + lc.getCountry();
					photoConn.addRequestProperty("Accept-Language", language.toLowerCase());

					if (useWapGateway()) {
						photoConn.addRequestProperty("X-Online-Host", HOST_IP + ":" + HOST_PORT);
					}
					// Writing the full prebuilt body in one go means no streaming mode is set, so
					// the connection buffers it before sending.
					photoBos = photoConn.getOutputStream();

					photoBos.write(sendTo);
					photoBos.flush();
					photoIs = photoConn.getInputStream();

					// As in the location upload, a missing stream on an interrupted thread ends
					// the call quietly; the finally block still cleans up.
					if (photoIs == null && Thread.currentThread().isInterrupted()) {
						return;
					}
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser;

					parser = factory.newSAXParser();

					XMLReader xmlReader = parser.getXMLReader();
					xmlReader.setContentHandler(handler.getDefaultHandler());
					xmlReader.setErrorHandler(handler.getDefaultHandler());
					InputSource is = new InputSource(photoIs);
					xmlReader.parse(is);

				}

			} catch (MalformedURLException e) {
			} catch (IOException ie) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);

			} catch (ParserConfigurationException e) {
			} catch (FactoryConfigurationError e) {
			} catch (SAXException e) {
			} finally {
				// Closes the photo streams and disconnects on every exit path.
				cancelUpdatePhoto();
			}

		}
	}

	private void cancelUpdatePhoto() {
		try {
			if (photoBos != null) {
				photoBos.close();
			}
			if (photoIs != null) {
				photoIs.close();
			}
		} catch (IOException e) {

		}
		if (photoConn != null) {
			photoConn.disconnect();
			photoConn = null;
		}
	}

	/**
	 * Posts uploadFile unchanged as the request body through the shared client. Any multipart
	 * framing must already be inside the bytes, because the header names no boundary. The reply is
	 * parsed into the handler without the "kai" header check the other methods make.
	 */
	public void httpPostMultiPhone(String strUrl, byte[] uploadFile, Base handler) {

		if (useWapGateway()) {
			String path = strUrl.substring(strUrl.indexOf("/", 8));
			strUrl = "http://" + CMWAP_GATEWAY + path;
		}

		HttpPost httpRequest = new HttpPost(strUrl);

		try {
			httpRequest.setHeader("Content-Type", "multipart/form-data;");
			httpRequest.setHeader("X-Kai-Client", kai_head);

			Locale lc = Locale.getDefault();
			String language = lc.getLanguage() + "-" + lc.getCountry();
			httpRequest.setHeader("Accept-Language", language.toLowerCase());
			if (useWapGateway()) {
				httpRequest.setHeader("X-Online-Host", HOST_IP + ":" + HOST_PORT);
			}


			// Because this request carries an entity, the retry handler does not resend it after
			// an IOException that is not in its retry list.
			httpRequest.setEntity(new ByteArrayEntity(uploadFile));
			HttpResponse httpResponse = defaultHttpClient.execute(httpRequest);

			int code = httpResponse.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				ProtocolError error = new ProtocolError();
				error.setRequest(strUrl);
				error.setErrorCode("error.server.response");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("server error:" + code);
				} else {
					error.setErrorMessage("服务器错误:" + code);
				}

				handler.setError(error);
				httpRequest.abort();
			} else {
				if (httpResponse.getEntity().getContentType() != null
						&& httpResponse.getEntity().getContentType().getValue().toLowerCase().indexOf("text/xml") >= 0) {
					HttpEntity resEntity = httpResponse.getEntity();
					InputStream retSrc = null;
					if (httpResponse.getEntity().getContentEncoding() != null
							&& httpResponse.getEntity().getContentEncoding().getValue().toLowerCase()
									.indexOf("gzip") >= 0) {
						retSrc = new GZIPInputStream(
								new ByteArrayInputStream(EntityUtils
										.toByteArray(resEntity)));
					} else {
						retSrc = new ByteArrayInputStream(EntityUtils
								.toByteArray(resEntity));
					}
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					xmlReader.setContentHandler(handler.getDefaultHandler());
					xmlReader.setErrorHandler(handler.getDefaultHandler());
					InputSource is = new InputSource(retSrc);
					xmlReader.parse(is);
				} else {
					ProtocolError error = new ProtocolError();
					error.setRequest(strUrl);
					error.setErrorCode("error.server.response");
					if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
						error.setErrorMessage("server error:" + code);
					} else {
						error.setErrorMessage("服务器错误:" + code);
					}

					handler.setError(error);
					httpRequest.abort();
				}
			}
		} catch (IOException ie) {
			ProtocolError error = new ProtocolError();
			if (ie instanceof SocketTimeoutException) {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.socket_timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("socket_timeout");
				} else {
					error.setErrorMessage("网络连接请求超时");
				}
				handler.setError(error);
			} else {
				error.setRequest(strUrl);
				error.setErrorCode("error.client.timeout");
				if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
					error.setErrorMessage("connectionless network service");
				} else {
					error.setErrorMessage("网络不通，请设置后尝试手动刷新");
				}
				handler.setError(error);
			}
		} catch (SAXException e) {
			ProtocolError error = new ProtocolError();
			error.setRequest(strUrl);
			error.setErrorCode("error.client.parser");
			if ("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
				error.setErrorMessage("SAX error");
			} else {
				error.setErrorMessage("SAX未知错误");
			}
			handler.setError(error);
		} catch (ParserConfigurationException e) {
		} catch (FactoryConfigurationError e) {
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Replaces the cached user name. A non-null value stops the interceptor from reloading it from
	 * preferences.
	 */
	public static void setUsername(String username) {
		Network.username = username;
	}

	/**
	 * Replaces the cached password used by the interceptor and by baseEncode in the upload
	 * methods.
	 */
	public static void setPassword(String password) {
		Network.password = password;
	}

	// Inspects the active network and system proxy; returns true when requests must be sent via the WAP gateway.
	public static boolean useWapGateway() {
		// Returns false until getNetwork has built the client. Outcomes: Wi-Fi removes any client
		// proxy and returns false. No system proxy returns false. A proxy at the fixed address is
		// installed on the client and returns false with is_ctwap set. Any other proxy returns
		// true, and callers then rewrite URLs to it.
		boolean retV = false;
		if (defaultHttpClient == null || conManager == null) {
			return retV;

		}
		// Cleared first so that a proxy state seen on an earlier call cannot leak into this one.
		is_ctwap = false;
		// android.net.Proxy reports a null host when no system proxy is configured, and that
		// selects the direct branches below.
		String proxyHost = android.net.Proxy.getDefaultHost();
		int proxyPort = android.net.Proxy.getDefaultPort();
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info != null) {
			String extr = info.getExtraInfo();
			if (extr != null) {
				apnString = extr;
			}
			if ("WIFI".equalsIgnoreCase(info.getTypeName())) {
				if (defaultHttpClient.getParams() != null && HOST_IP != null) {
					// Removing the default proxy makes Wi-Fi requests through the shared client go
					// straight to their target.
					defaultHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
				}

				ctWAPProxy = null;
				retV = false;

				apnString = "WIFI";
				nowNetworkType = 1;
			} else {
				if (proxyHost == null) {
					ctWAPProxy = null;
					retV = false;
					nowNetworkType = 0;
				} else {
					// The gateway settings follow the current system proxy, so the URL rewrites in
					// every request method use this host.
					CMWAP_GATEWAY = proxyHost;
					CMWAP_GATEWAY_PORT = proxyPort;
					if ("10.0.0.200".equals(CMWAP_GATEWAY)) {
						// The proxy is put on the shared client only while none is cached.
						// Requests then reach the original URL through it, and no rewrite is
						// needed.
						if (ctWAPProxy == null) {
							ctWAPProxy = new HttpHost(CMWAP_GATEWAY, CMWAP_GATEWAY_PORT);

							if (defaultHttpClient.getParams() != null && HOST_IP != null) {
								defaultHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, ctWAPProxy);

							}

						}
						is_ctwap = true;
						retV = false;

						nowNetworkType = 0;
					} else {

						ctWAPProxy = null;
						// Only this outcome makes callers rewrite the URL and add X-Online-Host.
						retV = true;
						nowNetworkType = 0;
					}
				}
			}

		} else {
			// With no active network the same proxy rules apply, except that nowNetworkType and
			// apnString are not set from network info.
			if (proxyHost == null) {
				ctWAPProxy = null;
				retV = false;
				nowNetworkType = 0;
			} else {
				CMWAP_GATEWAY = proxyHost;
				CMWAP_GATEWAY_PORT = proxyPort;
				if ("10.0.0.200".equals(CMWAP_GATEWAY)) {
					if (ctWAPProxy == null) {
						ctWAPProxy = new HttpHost(CMWAP_GATEWAY, CMWAP_GATEWAY_PORT);

						if (defaultHttpClient.getParams() != null && HOST_IP != null) {
							defaultHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, ctWAPProxy);

						}

					}
					is_ctwap = true;
					retV = false;

					nowNetworkType = 0;
				} else {

					ctWAPProxy = null;
					retV = true;
					nowNetworkType = 0;
				}
			}
		}

		return retV;
	}

	/**
	 * Returns true as soon as any header is named "kai" in any letter case; its value is ignored.
	 * For example, "KAI: 1" passes, and a reply with no such header fails.
	 */
	private boolean checkResponeHeader(HttpResponse httpResponse) {
		boolean check = false;

		Header[] header = httpResponse.getAllHeaders();

		for (int h = 0; h < header.length; h++) {

			String headerName = header[h].getName();
			if ("kai".equalsIgnoreCase(headerName)) {
				check = true;
				break;
			}
		}
		return check;
	}

	@SuppressWarnings("unused")
	public void setCredentials(final String name, final String pass) {
		HttpRequestInterceptor preemp = new HttpRequestInterceptor() {

			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

				Locale lc = Locale.getDefault();
				String language = lc.getLanguage() + "-" + lc.getCountry();
				request.setHeader("Accept-Language", language.toLowerCase());

				request.setHeader("Accept-Encoding", "gzip");
				request.setHeader("X-Kai-Client", kai_head);
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				if (HOST_IP.equals(targetHost.getHostName()) && HOST_PORT == targetHost.getPort()) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(new UsernamePasswordCredentials(name, pass));
				} else if (CMWAP_GATEWAY.equals(targetHost.getHostName())) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(new UsernamePasswordCredentials(name, pass));
				}
			}
		};
		defaultHttpClient.addRequestInterceptor(preemp, 0);

	}

	// Base64-encodes the given text for the Basic Authorization header.
	private static String baseEncode(String unEncoded) {
		// Works on chars, not bytes: for ASCII text the result equals standard Base64. The input
		// is padded with '\0' to a multiple of 3, and each group of three becomes four alphabet
		// characters. Then as many trailing characters as pad chars were added are replaced by
		// '='.
		char[] unencodedBytes = getPaddedBytes(unEncoded);

		// For example, 5 chars give (5 + 2) / 3 = 2 groups and an 8-character result.
		int numGroups = (unencodedBytes.length + 2) / 3;

		char[] unencodedQuad = new char[4];
		char[] completedQuad = new char[numGroups * 4];

		for (int current = 0; current < numGroups; ++current) {
			convert3To4(unencodedBytes, current * 3, unencodedQuad);
			for (int index = 0; index < unencodedQuad.length; ++index) {
				// For chars below 256 every six-bit value is between 0 and 63, so the lookup stays
				// inside the alphabet.
				if (unencodedQuad[index] >= 0 && unencodedQuad[index] < encodingChar.length()) {
					completedQuad[current * 4 + index] = encodingChar.charAt(unencodedQuad[index]);
				}
			}
		}

		// 0, 1 or 2 pad chars. "ab:cd" pads from 5 to 6 chars, giving one '=', as in "YWI6Y2Q="; 4
		// chars pad to 6 and give two.
		int numPadBytes = unencodedBytes.length - unEncoded.length();
		for (int index = completedQuad.length - numPadBytes; index < completedQuad.length; ++index) {
			completedQuad[index] = '=';
		}
		return new String(completedQuad);
	}

	/**
	 * Splits 24 bits from three chars into four six-bit values. "ab:" (0x61, 0x62, 0x3A) yields
	 * 24, 22, 8 and 58, which map to "YWI6". The caller must supply three readable positions from
	 * sourceIndex, which the padding guarantees.
	 */
	private static void convert3To4(char[] source, int sourceIndex, char[] target) {

		target[0] = (char) (source[sourceIndex] >>> 2);
		target[1] = (char) (((source[sourceIndex] & 0x03) << 4) | (source[sourceIndex + 1] >>> 4));
		target[2] = (char) (((source[sourceIndex + 1] & 0x0f) << 2) | (source[sourceIndex + 2] >>> 6));
		target[3] = (char) (source[sourceIndex + 2] & 0x3f);
	}

	/**
	 * Rounds the length up to a multiple of 3, with the extra slots left as '\0'. A length of 5
	 * becomes 6; an empty string stays empty, so baseEncode then returns "".
	 */
	private static char[] getPaddedBytes(String unencoded) {
		char[] unencodedBytes = unencoded.toCharArray();
		char[] paddedBytes = new char[((unencodedBytes.length + 2) / 3) * 3];
		System.arraycopy(unencodedBytes, 0, paddedBytes, 0, unencodedBytes.length);
		return paddedBytes;

	}

	/**
	 * Standard Base64 alphabet in index order. Six-bit values reach only positions 0 to 63, so the
	 * final space is never produced.
	 */
	static final String encodingChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/ ";
}

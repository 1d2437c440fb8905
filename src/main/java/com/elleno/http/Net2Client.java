/*
 * Holds one shared Apache HttpClient for the process and runs Net2Request objects through it.
 * getHttpClient builds the client lazily from createHttpParams and createClientManager, using the
 * current MAX_CONNECTIONS and the timeouts kept in NetClient. resetNetwork, shutdownNetwork and
 * releaseNetwork drop the client so the next call rebuilds it, while updateNetwork and
 * setUserAgent edit the live client's params in place. send drives a request through its
 * callbacks: onPrepare, onConnect, then onDone or onFail by status code, with onError for any
 * exception. Net2IdleTask calls closeIdleConnections on this shared client.
 */
package com.elleno.http;

import android.os.Build;

import com.elleno.net.NetClient;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP客户端
 * ––––––––––––––––––––––––––
 *
 * + 可以POST数据和上传文件到https(SSL)服务器
 *
 * –––————————————端口—————————————
 *
 * 80端口
 *
 * 　　http
 *
 *
 * 443端口
 *
 * 　　https(Secure HTTP, SSL/TLS)
 */
public class Net2Client{
	
	private static boolean trustAny = false;
	
	/** 是否为ssl/wss的MQTT使用自带的SSL工厂 (Net2TrustAnySSL, 证书仍按系统信任库校验) */
	public static boolean isTrustAny() { return trustAny; }
	
	public static void setTrustAny(boolean trustAny) {
		Net2Client.trustAny = trustAny;
	}
	
	/**
	 * Caps both connections per route and total connections; a value above 1 also makes
	 * getHttpClient choose the thread-safe pooled manager instead of the single-connection one.
	 * Only resetNetwork changes it, and the new value takes effect only once the client is
	 * rebuilt.
	 */
	private static int MAX_CONNECTIONS = 1;
	
	/** 一次请求传输缓存区长度 */
	private static final int SOCKET_BUFFER_LENGTH = 1024 * 8;
	
	private static final int HTTP_PORT = 80;
	
	private static final int HTTPS_PORT = 443;
	
	/**
	 * Cached User-Agent; null means getUserAgent builds the default from the device build values
	 * on its next call.
	 */
	private static String USER_AGENT;
	
	/**
	 * 创建连接参数
	 */
	public static HttpParams createHttpParams() {
		BasicHttpParams hp = new BasicHttpParams();
		// Used here as the time to wait for a pooled connection, reusing the socket read timeout.
		ConnManagerParams.setTimeout(hp,NetClient.SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(hp,NetClient.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(hp,NetClient.SOCKET_TIMEOUT);
		// Per-route and total limits are the same number, so with the default of 1 every request
		// shares one connection.
		ConnManagerParams.setMaxConnectionsPerRoute(hp,new ConnPerRouteBean(MAX_CONNECTIONS));
		ConnManagerParams.setMaxTotalConnections(hp,MAX_CONNECTIONS);
		HttpProtocolParams.setUseExpectContinue(hp,false);
		HttpConnectionParams.setLinger(hp,0);//不进行延迟发生与关闭网络端口
		HttpConnectionParams.setStaleCheckingEnabled(hp,true);
		HttpProtocolParams.setVersion(hp,HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(hp,"UTF-8");
		HttpClientParams.setRedirecting(hp,true);
		HttpProtocolParams.setUserAgent(hp,getUserAgent());
		HttpConnectionParams.setTcpNoDelay(hp,true);
		HttpConnectionParams.setSocketBufferSize(hp,SOCKET_BUFFER_LENGTH);
		return hp;
	}
	
	/** 创建对一个HttpClient管理的连接管理器 */
	public static ClientConnectionManager createClientManager(HttpParams hp,boolean multi){
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),HTTP_PORT));
		SocketFactory ssl = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https",ssl,HTTPS_PORT));
		// With multi false, SingleClientConnManager holds one connection and is meant for use from
		// one thread at a time.
		return multi? new ThreadSafeClientConnManager(hp,schemeRegistry):
			new SingleClientConnManager(hp,schemeRegistry);
    }
	
	/** 创建一个HttpClient */
	public static HttpClient createHttpClient(boolean multi) {
		HttpParams hp = createHttpParams();
		ClientConnectionManager manager = createClientManager(hp,multi);
		return new DefaultHttpClient(manager,hp);
	}
	
	private static HttpClient httpClient ;
	private static Object doubleCheckLocking = new Object() ;
	
	/**
	 * 取得当前HTTP客户端
	 */
	public static HttpClient getHttpClient(){
		// Double-checked creation: the unlocked test skips the lock once the client is built, and
		// the locked test keeps two racing threads from both building one.
		if(httpClient==null){
			synchronized(doubleCheckLocking){
				if(httpClient==null){
					httpClient = createHttpClient(MAX_CONNECTIONS>1);
				}
			}
		}
		return httpClient;
	}
	
	/**
	 * 释放所有网络资源
	 */
	public static void releaseNetwork() {
		if(httpClient==null){
			return;
		}
		// Clearing USER_AGENT here means the next client gets a freshly computed default, dropping
		// any value set by setUserAgent.
		TaskDispatcher.join(new Runnable(){
			public void run() {
				shutdownNetwork();
				USER_AGENT = null;
			}
		}, 0L);
	}
	
	/** 关闭所有网络连接(在重复关闭时不发生异常); */
	public static void shutdownNetwork() {
		if(httpClient==null){
			return;
		}
		// Re-checked under the lock so two callers cannot shut down the same manager twice; after
		// this getHttpClient builds a fresh client.
		synchronized(doubleCheckLocking){
			if(httpClient!=null){
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
		}
	}
	
	/**
	 * 重设网络配置:关闭当前HTTPClient对象, 下次使用时按新配置创建;
	 * 
	 * @param multi 并行连接数上限;
	 * @param conn 连接超时ms;
	 * @param socket Socket(读)超时ms;
	 */
	public static void resetNetwork(int multi,int conn,int socket){
		// Zero or negative keeps the current connection limit.
		if(multi>0){
			MAX_CONNECTIONS = multi;
		}
		// Timeouts are stored in NetClient first, so the client rebuilt after the shutdown below
		// reads the new values in createHttpParams.
		NetClient.resetNetwork(conn,socket);
		if(httpClient==null){
			return;
		}
		shutdownNetwork();
	}
	
	/** 更新运行的网络配置 */
	public static void updateNetwork(int conn,int socket){
		NetClient.resetNetwork(conn,socket);
		// Read once into a local so a concurrent shutdown cannot null the field between the check
		// and the use.
		HttpClient client = httpClient;
		if(client==null){
			return;
		}
		HttpParams hp = client.getParams();
		// Only a positive argument is applied, and the value written is the one NetClient now
		// holds rather than the argument itself; the pool-wait timeout and the connection limit
		// stay as they were.
		if(conn>0){//连接超时
			HttpConnectionParams.setConnectionTimeout(hp,NetClient.CONNECTION_TIMEOUT);
		}
		if(socket>0){//读超时
			HttpConnectionParams.setSoTimeout(hp,NetClient.SOCKET_TIMEOUT);
		}
	}
	
	/**
	 * 关闭等待过长连接
	 * @param milliseconds 超过此时间没动静的连接
	 */
	public static void closeIdleConnections(final int milliseconds) {
		if(httpClient==null){
			return;
		}
		synchronized(doubleCheckLocking){
			if(httpClient!=null){
				// Closes connections unused for longer than the given time; 0 closes every idle
				// connection, which Net2IdleTask uses when the app stays in the background.
				httpClient.getConnectionManager().closeIdleConnections(milliseconds,TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Default form: Apache/4.0 (Linux; Android <release>; <model> Build/<id>), built once and
	 * cached.
	 */
	public static String getUserAgent() {
		if (USER_AGENT==null) {
			USER_AGENT = "Apache/4.0 (Linux; Android " 
					+ Build.VERSION.RELEASE + ";" + " " + Build.MODEL 
					+ " Build/" + Build.ID + ")";
		}
		return USER_AGENT;
	}

	public static void setUserAgent(String userAgent) {
		// Stored in the cache as well so a client built later gets it; a null value makes
		// getUserAgent rebuild the default.
		USER_AGENT = userAgent;
		if(httpClient==null){
			return;
		}
		HttpParams hp = getHttpClient().getParams();
		HttpProtocolParams.setUserAgent(hp,userAgent);
	}
	
	/** 用于检查连接管理器的状态 */
	public static String getClientStatus() {
		HttpClient client = httpClient;
		if (client == null) {
			return "shutdown";
		}
		ClientConnectionManager con = client.getConnectionManager();
		// Only the pooled manager reports a count, for example "safe (3)" for three pooled
		// connections; any other manager reports "single".
		if (con instanceof ThreadSafeClientConnManager) {
			ThreadSafeClientConnManager manager;
			manager = (ThreadSafeClientConnManager)con;
			int bkg = manager.getConnectionsInPool();
			return "safe (" + bkg + ")";
		}
		return "single";
	}
	
	/** 取得响应的状态, 如 404 Not Found */
	public static String getStatusLine(HttpResponse response) {
		// Example: status 404 with phrase Not Found gives "404 Not Found"; a missing phrase gives
		// just "404".
		StatusLine s = response.getStatusLine();
		if (s == null) {
			return "0 ERROR";
		}
		String text = String.valueOf(s.getStatusCode());
		String phrase = s.getReasonPhrase();
		if (phrase != null) {
			return text + " " + phrase;
		}
		return text;
	}
	
	/**
	 * 发送一个请求:执行request,返回服务器响应;
	 * @注 参数使用UTF-8编码
	 */
	public static void send(Net2Request req) {
		try {
			HttpClient client = getHttpClient();
			boolean next;
			// Each pass asks the request for its next URL via onPrepare, so one Net2Request can
			// issue several HTTP calls; the loop ends when onPrepare returns false or getUrl
			// returns null.
			do {//循环请求一个URL, 一个请求可以改变自身的URL
				next = req.onPrepare();
				if (!next) {
					break;
				}
				String url = req.getUrl();
				if (url == null) {
					break;
				}
				if (url.length() == 0) {
					// In a do-while, continue jumps to the while test, and next is true here, so
					// an empty URL just moves on to the next onPrepare.
					continue;
				}
				String[] param = req.getParams();
				List<NameValuePair> pair = null;
				if (param != null && param.length > 0) {
					pair = new ArrayList<NameValuePair>();
					// Params are flat key,value pairs: {"a","1","b","2"} gives a=1 and b=2; a
					// trailing key without a value is dropped and a null key skips its pair.
					for (int i = 1; i < param.length; i += 2) {
						int k = i - 1;
						if (param[k] != null) {
							pair.add(new BasicNameValuePair(param[k], param[i]));
						}
					}
				}
				String method = req.getMethod();
				HttpUriRequest request;
				if ("POST".equals(method) || "PUT".equals(method)) {
					if ("POST".equals(method)) {
						request = new HttpPost(url);
					} else {
						request = new HttpPut(url);
					}
					// A body from getBody takes precedence; the params are sent as a UTF-8 form
					// body only when there is no body.
					if (req.getBody()!=null) {
						HttpEntityEnclosingRequestBase rb;
						rb = (HttpEntityEnclosingRequestBase) request;
						rb.setEntity(req.getBody());
					} else if (pair != null) {
						HttpEntityEnclosingRequestBase rb;
						rb = (HttpEntityEnclosingRequestBase) request;
						rb.setEntity(new UrlEncodedFormEntity(pair, "UTF-8"));
					}
				} else {
					if (pair != null) {//在url中增加参数
						String p = "?";
						if (url.contains(p)) {
							p = "&";
						}
						p += URLEncodedUtils.format(pair, "UTF-8");
						url += p;
					}
					if ("GET".equals(method)) {
						request = new HttpGet(url);
					} else if("DELETE".equals(method)){
						request = new HttpDelete(url);
					} else if ("OPTIONS".equals(method)) {
						request = new HttpOptions(url);
					} else {
						// Any other method name, including null, is sent as HEAD.
						request = new HttpHead(url);//"HEAD"
					}
				}
				String[] header = req.getHeaders();
				if (header != null) {
					// Headers use the same flat name,value layout as the params, and each one
					// replaces any earlier header of that name.
					for (int i = 1; i < header.length; i += 2) {
						int k = i - 1;
						if (header[k] != null) {
							request.setHeader(header[k], header[i]);
						}
					}
				}
				//请求server端启用gzip压缩功能，加快获取速度
				request.setHeader("Accept-Encoding", "gzip");
				// A true return from onConnect skips execution for this URL and goes back to
				// onPrepare.
				if (req.onConnect(request)) {
					continue;
				}
				if (NetClient.DEBUG_NETWORK) {
					NetClient.log.d(url, Logger.LEVEL_INFO);
				}
				HttpResponse response = client.execute(request);
				if (NetClient.DEBUG_NETWORK) {
					Header c = response.getFirstHeader("Keep-Alive");
					// The log line starts with the Keep-Alive header value when present, otherwise
					// with the status line.
					String m = (c != null)? c.getValue() : getStatusLine(response);
					if ("OPTIONS".equals(method)) {
						c = response.getFirstHeader("Allow");
						if (c != null) {
							m += ", allow=" + c.getValue();
						}
					} else if("HEAD".equals(method)){
						Header[] hs = response.getAllHeaders();
						for (Header h:hs) {
							m += ", " + h.getName() + "=" + h.getValue();
						}
					} else {
						c = response.getFirstHeader("Content-Length");
						if (c != null) {
							m += ", len=" + c.getValue();
						} else {
							m += ", transfer=chunked";
						}
					}
					NetClient.log.d("Response: " + m, Logger.LEVEL_INFO);
				}
				int code = response.getStatusLine().getStatusCode();
				// Only 200, 204 and 206 count as success; every other code goes to onFail.
				if (code != 200 && code != 204 && code != 206) {
					req.onFail(response);
				} else {
					req.onDone(response);
				}
			} while (next);
        } catch (Exception e) {
			// Any exception, from onPrepare through the callbacks, ends the whole loop after a
			// single onError, so later URLs the request would have produced are not tried.
			req.onError(e);
        }
    }
	
}

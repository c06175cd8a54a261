/*
 * Sends requests to a server over HttpURLConnection with a Basic Authorization header and an
 * optional explicit proxy. A caller configures the timeout and proxy through the setters, then
 * calls post, sendMail or get; each opens the connection into the shared con field. getResponse
 * then reads the status and copies the header map, getBody reads the response, and close
 * disconnects. Each open replaces con, so one instance handles one request at a time.
 */
package components.agent.net;

import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.notifications.NotificationBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** One request to the sync server with BASIC login; the response headers stay readable after close. */
public class HTTPConnection {
	protected int timeout;
	protected String proxyServer;
	protected int proxyPort;
	protected String proxyUser;
	protected String proxyPassword;
	protected boolean proxyUseDefault;
	protected HttpURLConnection con;
	private Map<String, List<String>> headers;

	public void setTimeout(int t) {
		timeout = t;
	}

	public void setProxyServer(String s) {
		proxyServer = s;
	}

	public void setProxyPort(int p) {
		proxyPort = p;
	}

	public void setProxyUser(String u) {
		proxyUser = u;
	}

	public void setProxyPassword(String p) {
		proxyPassword = p;
	}

	public void setProxyUseDefault(boolean b) {
		proxyUseDefault = b;
	}

	protected boolean useProxy() {
		// When proxyUseDefault is set or no proxy server is given, openConnection uses the JVM's
		// default proxy selection.
		return !proxyUseDefault && !StringUtils.isNullOrEmpty(proxyServer);
	}

	protected HttpURLConnection open(String urlPath, String loginName, String loginPasswd) throws IOException {
		URL url = new URL(urlPath);
		con = (HttpURLConnection) (useProxy() ? url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort)))
				: url.openConnection());
		// Proxy credentials are sent only with an explicit proxy and a proxy user.
		if (useProxy() && !StringUtils.isNullOrEmpty(proxyUser))
			con.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
		con.setRequestProperty("Authorization", basic(loginName, loginPasswd));
		// The timeout is in milliseconds for both connecting and reading; 0 means no timeout.
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		return con;
	}

	private static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** POSTs the notification as XML to urlPath. */
	public void sendMail(String urlPath, NotificationBase n, String agentId, String loginName, String loginPasswd, int speedLimit) throws Exception {
		post(urlPath + "?agentId=" + URLEncoder.encode(agentId, "UTF-8"), XMLMapper.toXML(n), "application/xml", loginName, loginPasswd, speedLimit);
	}

	/** POSTs data, at most speedLimit KB/s when speedLimit > 0. */
	public void post(String urlPath, byte[] data, String contentType, String loginName, String loginPasswd, int speedLimit) throws Exception {
		open(urlPath, loginName, loginPasswd).setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		// Fixed-length streaming sends Content-Length up front and streams without buffering, so
		// exactly data.length bytes must be written.
		con.setFixedLengthStreamingMode(data.length);
		long start = System.currentTimeMillis();
		try (OutputStream out = con.getOutputStream()) {
			for (int off = 0; off < data.length; off += 8192) {
				out.write(data, off, Math.min(8192, data.length - off));
				if (speedLimit > 0) {
					// Paces the upload by treating speedLimit as bytes per millisecond. With
					// speedLimit 8, the first 8192-byte chunk is due 1024 ms after start, about
					// 8000 bytes per second.
					long due = start + (off + 8192L) / speedLimit;
					Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
				}
			}
		}
	}

	/** GETs urlPath; the body is read with getBody after getResponse. */
	public void get(String urlPath, String loginName, String loginPasswd) throws IOException {
		// Only opens the connection; the request itself goes out when getResponse reads the status
		// code.
		open(urlPath, loginName, loginPasswd);
	}

	public int getResponse() throws IOException {
		int code = con.getResponseCode();
		// getHeaderField answers from this copy, so it returns null until getResponse has run.
		headers = con.getHeaderFields();
		return code;
	}

	public byte[] getBody() throws IOException {
		// For an error status, HttpURLConnection throws IOException here instead of returning the
		// error body.
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	public void close() {
		con.disconnect();
	}

	public String getHeaderField(String name) {
		if (headers != null)
			for (Map.Entry<String, List<String>> h : headers.entrySet())
				if (name.equalsIgnoreCase(h.getKey()))
					return h.getValue().get(0);
		return null;
	}
}

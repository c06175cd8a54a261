/*
 * Gives each opened connection its own TLS socket factory. The factory either trusts only the
 * certificates passed to setTrusted, held in an in-memory key store, or accepts any server chain
 * and host name when trustAllHosts is set. open reads these fields when it runs, so the setters
 * must be called before it. A proxy is used only when the tunnel flag is set and the parent's own
 * proxy rule also allows one.
 */
package components.agent.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** HTTPConnection over TLS trusting the given chain (the agent CA), or every server when trustAllHosts. */
public class HTTPSConnection extends HTTPConnection {
	private X509Certificate[] trusted;
	private boolean trustAllHosts;
	private boolean useSSLTunnel;

	public void setTrusted(X509Certificate[] chain) {
		trusted = chain;
	}

	public void setTrustAllHosts(boolean b) {
		trustAllHosts = b;
	}

	/** A proxy is used for HTTPS only as a CONNECT tunnel, so only when this is set. */
	public void setUseSSLTunnel(boolean b) {
		useSSLTunnel = b;
	}

	@Override
	protected boolean useProxy() {
		// Both conditions must hold: with the tunnel flag off, the connection goes direct even
		// when a proxy is configured.
		return useSSLTunnel && super.useProxy();
	}

	@Override
	protected HttpURLConnection open(String urlPath, String loginName, String loginPasswd) throws IOException {
		// urlPath must use the https scheme, because the parent's connection is cast to
		// HttpsURLConnection.
		HttpsURLConnection c = (HttpsURLConnection) super.open(urlPath, loginName, loginPasswd);
		try {
			TrustManager[] tms;
			if (trustAllHosts) {
				tms = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
				// In trust-all mode the host name check is replaced as well, so a certificate
				// issued for another host is also accepted.
				c.setHostnameVerifier((host, session) -> true);
			} else {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty key store, so only the given certificates are
				// trusted, not the JVM's default CA set.
				ks.load(null, null);
				// A null chain leaves the store empty; entries are named ca0, ca1 and so on by
				// their position in the chain.
				for (int i = 0; trusted != null && i < trusted.length; i++)
					ks.setCertificateEntry("ca" + i, trusted[i]);
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				tms = tmf.getTrustManagers();
			}
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is presented; a null random uses the
			// default source.
			ctx.init(null, tms, null);
			c.setSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			// Any key store, factory or context failure is rethrown as an IOException, so open
			// keeps its IOException-only signature.
			throw new IOException("TLS setup failed", e);
		}
		return c;
	}
}

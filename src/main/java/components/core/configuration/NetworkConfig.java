/*
 * Holds the proxy settings and the list of allowed TLS protocols, with getters and a GUI copy in
 * which the proxy password is masked.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

public class NetworkConfig extends ConfigBase {
	public String proxyServer = "";
	/**
	 * The proxy port defaults to 8080 when no value is stored.
	 */
	public int proxyPort = 8080;
	public String proxyUser = "";
	public String proxyPassword = "";
	public boolean proxyUseDefault;
	public boolean proxyUseSSLTunnel;
	/**
	 * Protocol names separated by spaces; by default TLS 1.2 and TLS 1.3.
	 */
	public String allowedSSLProtocols = "TLSv1.2 TLSv1.3";

	@Override
	protected int currentVersion() {
		return 1;
	}

	public String getProxyServer() {
		return proxyServer;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String p) {
		proxyPassword = p;
	}

	public boolean isProxyUseDefault() {
		return proxyUseDefault;
	}

	public boolean isProxyUseSSLTunnel() {
		return proxyUseSSLTunnel;
	}

	public String getAllowedSSLProtocols() {
		return allowedSSLProtocols;
	}

	/** A copy for the GUI with the password masked. */
	public NetworkConfig buildGuiClone() throws Exception {
		NetworkConfig c = copy();
		// Overwrites the password on the object from copy with a fixed mask, so the GUI never
		// receives the stored proxy password.
		c.proxyPassword = "############";
		return c;
	}
}

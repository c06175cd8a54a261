package components.core.localagent;

import java.util.Properties;

/** One exchange with a local agent: its URL and the data it sent. */
public class LocalAgentRequest {
	public final String url;
	public Properties data;

	public LocalAgentRequest(String url) {
		this.url = url;
	}

	public void closeSession() {
		data = null;
	}
}

// Stand-in for the workstation local agent program: serves one USB printer's values (a properties file) over HTTP.
package components;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** GET / answers the current content of the properties file (totalCounter, supply.<n>.description, supply.<n>.level). */
public class LocalAgent {
	private final HttpServer server;

	private LocalAgent(HttpServer server) {
		this.server = server;
	}

	/** Port 0 picks a free one; see getPort(). */
	public static LocalAgent start(String host, int port, File data) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
		s.createContext("/", ex -> {
			byte[] body = Files.readAllBytes(data.toPath());
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		s.start();
		return new LocalAgent(s);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** java -cp target/test-classes components.LocalAgent <port> <printer.properties> (listens on 127.0.0.1) */
	public static void main(String[] args) throws Exception {
		start("127.0.0.1", Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("LocalAgent listening on 127.0.0.1:" + args[0]);
	}
}

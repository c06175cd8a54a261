// Stand-in for the dealer's sync and update server (JDK HttpServer, HTTP or HTTPS with <folder>/server.p12, password "changeit").
package components;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * BASIC login against <folder>/users.properties (any login when missing; a refused one gets 403).
 * POST /sync/pushNotification/?agentId=A and /sync/pushData/?agentId=A store the body in <folder>/A/notifications|syncdata/;
 * GET /sync/getBidiData/?agentId=A serves <folder>/A/bidi.json once (204 when none). Errors answer 500 with ServerErrorMessage.
 * GET /update/check?type=T&version=V: "version=..\nfile=..\n" for the highest <folder>/packages/T_<v>.<ext> above V, else 204; key: 403.
 * GET /update/get?file=N: a file of packages/.
 */
public class SyncServer {
	private final HttpServer server;

	private SyncServer(HttpServer server) {
		this.server = server;
	}

	public static void main(String[] a) throws Exception {
		start(Integer.parseInt(a[0]), new File(a[1]), a.length > 2 && a[2].equals("https"));
	}

	public static SyncServer start(int port, File folder, boolean https) throws Exception {
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		HttpServer s = https ? HttpsServer.create(addr, 0) : HttpServer.create(addr, 0);
		if (https) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(new File(folder, "server.p12"))) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ctx));
		}
		s.createContext("/", ex -> {
			try {
				handle(ex, folder);
			} catch (Exception e) {
				ex.getResponseHeaders().set("ServerErrorMessage", e.toString());
				reply(ex, 500, null);
			}
		});
		s.start();
		return new SyncServer(s);
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private static void handle(HttpExchange ex, File folder) throws Exception {
		byte[] in = ex.getRequestBody().readAllBytes();
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getQuery();
		for (String p : query == null ? new String[0] : query.split("&"))
			q.put(p.split("=", 2)[0], p.contains("=") ? p.split("=", 2)[1] : "");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] login = auth == null ? null : new String(Base64.getDecoder().decode(auth.substring(6))).split(":", 2);
		File users = new File(folder, "users.properties");
		Properties p = new Properties();
		if (users.exists())
			try (FileInputStream f = new FileInputStream(users)) {
				p.load(f);
			}
		if (login == null || login.length < 2 || users.exists() && !login[1].equals(p.getProperty(login[0]))) {
			reply(ex, 403, null);
			return;
		}
		String path = ex.getRequestURI().getPath();
		File agent = new File(folder, new File(String.valueOf(q.get("agentId"))).getName());
		File pkgs = new File(folder, "packages");
		if (path.startsWith("/sync/push")) {
			File dir = new File(agent, path.contains("Notification") ? "notifications" : "syncdata");
			dir.mkdirs();
			Files.write(new File(dir, System.nanoTime() + (path.contains("Notification") ? ".xml" : ".zip")).toPath(), in);
			reply(ex, 200, null);
		} else if (path.startsWith("/sync/getBidiData")) {
			File bidi = new File(agent, "bidi.json");
			byte[] body = bidi.exists() ? Files.readAllBytes(bidi.toPath()) : null;
			bidi.delete();
			reply(ex, body == null ? 204 : 200, body);
		} else if (path.equals("/update/check")) {
			String type = q.get("type"), best = null, bestFile = null;
			if ("key".equals(type)) {
				reply(ex, 403, null);
				return;
			}
			File[] files = pkgs.listFiles();
			for (File f : files == null ? new File[0] : files) {
				String n = f.getName();
				if (n.startsWith(type + "_") && n.lastIndexOf('.') > type.length()) {
					String v = n.substring(type.length() + 1, n.lastIndexOf('.'));
					if (newer(v, best == null ? q.get("version") : best)) {
						best = v;
						bestFile = n;
					}
				}
			}
			reply(ex, best == null ? 204 : 200, best == null ? null : ("version=" + best + "\nfile=" + bestFile + "\n").getBytes());
		} else if (path.equals("/update/get") && new File(pkgs, new File(q.get("file")).getName()).isFile()) {
			reply(ex, 200, Files.readAllBytes(new File(pkgs, new File(q.get("file")).getName()).toPath()));
		} else
			reply(ex, 404, null);
	}

	/** Dot-numeric compare: v > old. */
	static boolean newer(String v, String old) {
		String[] a = v.split("\\."), b = (old == null ? "0" : old).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
}

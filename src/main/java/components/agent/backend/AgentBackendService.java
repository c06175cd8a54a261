/*
 * Singleton that starts and stops one agent process. start resolves the data folder, sets up
 * logging, reads the agent id, initializes the agent and supply settings, starts two scheduler
 * tasks, optionally connects RabbitMQ, and runs an embedded Jetty server with BASIC login that
 * serves the thin agent REST servlet. start, startWeb and stopServer are synchronized on the
 * instance and share schedulers, amqStarted and server; stopServer undoes what start set up and
 * ends the JVM only when launched through main. getLogin supplies the REST servlet with the
 * logged-in user.
 */
package components.agent.backend;

import components.agent.amq.AmqManager;
import components.agent.backend.rest.ThinAgentJSON;
import components.agent.manager.AgentManager;
import components.agent.schedulers.DeviceTracking;
import components.agent.schedulers.NotificationQueueHandler;
import components.agent.sync.SupplyPlausiSettings;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.configuration.ConfigBase;
import components.core.configuration.AgentConfig;
import components.core.configuration.SystemConfig;
import components.core.interfaces.IConfigHandler;
import components.core.manager.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

public class AgentBackendService implements IBackendLogin {
	private static AgentBackendService instance;
	private Server server;
	/**
	 * Starts empty, so calling stopServer before start stops no tasks.
	 */
	private DeviceTracking[] schedulers = {};
	/**
	 * True only after AmqManager initialized without error; stopServer reads it to decide whether
	 * to close the connection.
	 */
	private boolean amqStarted;
	/**
	 * Set only by main, so an embedding caller keeps its JVM running after stopServer.
	 */
	private boolean exitOnStop;

	public static synchronized AgentBackendService getInstance() {
		if (instance == null)
			instance = new AgentBackendService();
		return instance;
	}

	/** Starts the agent on the data folder (default ../data); exits with 1 on failure. */
	public static void main(String[] args) {
		// The flag is set before start, so any later stopServer ends the process.
		getInstance().exitOnStop = true;
		try {
			getInstance().start(args.length > 0 ? args[0] : "../data");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** Configs and handlers, SupplyPlausiSettings, tasks, RabbitMQ (unless skipAMQ), Jetty on SystemConfig's port. */
	public synchronized void start(String dataPath) throws Exception {
		// The canonical path is resolved once, so logs, config and the startup message all refer
		// to the same folder.
		String base = new File(dataPath).getCanonicalPath();
		LogManager.init(base + "/logs");
		// The agent id has to come straight from AgentConfig on disk, because initAgent needs it
		// before any handler exists.
		String agentId = ConfigBase.load(base + "/config", AgentConfig.class).getAgentId();
		AgentManager.getInstance().initAgent(agentId, base);
		IConfigHandler config = ConfigManager.getCurrentConfig();
		loadSupplyPlausiSettings(config);
		// Each scheduler's tasks count is summed after it starts, only for the startup message.
		schedulers = new DeviceTracking[] { new DeviceTracking(agentId), new NotificationQueueHandler(agentId) };
		int tasks = 0;
		for (DeviceTracking scheduler : schedulers) {
			scheduler.start();
			tasks += scheduler.tasks;
		}
		// A RabbitMQ failure is logged but does not abort start; the agent runs with amqStarted
		// false and the message reports "off".
		if (!RuntimeUtils.getInstance().skipAMQ) {
			try {
				AmqManager.initInstance(config.getAgentConfig().getDealerNo(), agentId, config.getAmqConfig());
				amqStarted = true;
			} catch (Exception e) {
				LogManager.logger.getLog().severe("RabbitMQ not started: " + e);
			}
		}
		// startWeb returns the port actually bound, so with a configured port of 0 the message
		// shows the free port that was chosen.
		int port = startWeb(agentId, config.getSystemConfig().getBackendPort());
		String text = "Agent " + agentId + " started on " + base + ": " + tasks
				+ " tasks scheduled, RabbitMQ " + (amqStarted ? "on" : "off") + ", web on port " + port;
		LogManager.logger.getLog().info(text);
		System.out.println(text);
	}

	/** config/SupplyPlausiSettings.xml into the agent's SnmpConfig. */
	public static void loadSupplyPlausiSettings(IConfigHandler configHandler) throws Exception {
		String configPath = configHandler.getSystemConfig().getConfigPath();
		SupplyPlausiSettings sps = ConfigBase.load(configPath, SupplyPlausiSettings.class);
		sps.update(configPath, false, true);
		sps.updateSnmpConfig(configHandler.getSnmpConfig());
	}

	/** Jetty: ThinAgentJSON, sessions with a "sessionTemp" folder, BASIC login (role user, config/realm.properties). Port 0: any free port. */
	public synchronized int startWeb(String agentId, int port) throws Exception {
		// Only the first call builds the server; later calls ignore agentId and port and return
		// the running server's port.
		if (server == null) {
			SystemConfig system = AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig();
			File realm = new File(system.getConfigPath(), "realm.properties");
			// When the realm file is missing, a default one with a single admin account holding
			// the user role is written, so the login service has a file to load.
			if (!realm.exists())
				Files.write(realm.toPath(), "admin: admin,user\n".getBytes());
			server = new Server(port);
			// SECURITY gives the context a ConstraintSecurityHandler, which the cast further down
			// relies on; SESSIONS provides the session handler used next.
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
			context.addServlet(new ServletHolder(new ThinAgentJSON(this)), "/rest/thinagent/*");
			// Sessions expire after 1800 seconds, that is 30 idle minutes.
			context.getSessionHandler().setMaxInactiveInterval(1800);
			context.getSessionHandler().addEventListener(new HttpSessionListener() {
				public void sessionCreated(HttpSessionEvent se) {
					try {
						// Each new session gets its own temporary folder under the system temp
						// path; if creating it fails, the error is reported and the session has no
						// such attribute.
						se.getSession().setAttribute("sessionTemp", Files.createTempDirectory(Paths.get(system.getTempPath()), "session").toString());
					} catch (Exception e) {
						ErrorHandler.handleException(e);
					}
				}

				public void sessionDestroyed(HttpSessionEvent se) {
					try {
						// A missing attribute becomes the string "null" through String.valueOf
						// before it is passed to the recursive delete.
						PathUtils.delete(String.valueOf(se.getSession().getAttribute("sessionTemp")), true);
					} catch (Exception e) {
						ErrorHandler.handleException(e);
					}
				}
			});
			Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
			constraint.setAuthenticate(true);
			ConstraintMapping mapping = new ConstraintMapping();
			mapping.setPathSpec("/*");
			mapping.setConstraint(constraint);
			ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
			security.setLoginService(new HashLoginService("agent", realm.getPath()));
			security.setAuthenticator(new BasicAuthenticator());
			security.addConstraintMapping(mapping);
			server.setHandler(context);
			server.start();
		}
		// new Server(port) creates one ServerConnector, so the first connector is the HTTP port.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public UserLogin getLogin(HttpServletRequest req) {
		// The remote user is the name BasicAuthenticator authenticated against the realm file.
		return new UserLogin(req.getRemoteUser());
	}

	/** Stops tasks, RabbitMQ and Jetty; started by main(), exits then, with 3 (bin/agent restarts) for "restartservice". */
	public synchronized void stopServer(String reason, String user, String session, String info) throws Exception {
		LogManager.logger.getLog().info("Stopping the agent service: " + reason);
		// Schedulers are stopped first and the array is cleared, so a second stop does not stop
		// them again.
		for (DeviceTracking scheduler : schedulers)
			scheduler.stop();
		schedulers = new DeviceTracking[0];
		try {
			if (amqStarted)
				AmqManager.getInstance().closeConnection();
		} finally {
			// The finally block stops Jetty and exits even when closing RabbitMQ throws.
			amqStarted = false;
			if (server != null)
				server.stop();
			server = null;
			if (exitOnStop)
				System.exit("restartservice".equals(reason) ? 3 : 0);
		}
	}
}

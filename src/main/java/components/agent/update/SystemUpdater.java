package components.agent.update;

import components.agent.backend.AgentBackendService;
import components.agent.interfaces.IAgentHandlers;
import components.agent.net.HTTPConnection;
import components.agent.sync.AgentSyncHandler;
import components.base.log.LogManager;
import components.base.utils.PackageInfo;
import components.base.utils.RuntimeUtils;
import components.base.version.UpdateRequest;
import components.core.configuration.SyncConfig;
import components.core.configuration.SystemConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Asks the update server (the sync server's /update endpoints) for newer packages and downloads them.
 * A check answers 200 with "version=..\nfile=..", 204 when nothing is newer; the key service refuses (403).
 */
public class SystemUpdater {
	// installed model definitions version, kept next to parts.properties
	private static final String MODEL_VERSION_FILE = "parts.version";

	public SystemUpdater() {
	}

	/** An agent package (productType 1) when one is newer, else a JRE package (productType 98). */
	public UpdateRequest checkForUpdatePackage(IAgentHandlers agentData, boolean b) throws Exception {
		PackageInfo info = RuntimeUtils.getInstance().getPackage("agent.service");
		UpdateRequest r = check(agentData, "agent", info == null ? null : info.implementationVersion, 1);
		if (!r.updateAvailable)
			r = check(agentData, "jre", System.getProperty("java.version"), 98);
		return r;
	}

	public void getAgentUpdate(IAgentHandlers agentData, UpdateRequest r) throws Exception {
		download(agentData, r, agentData.getConfigHandler().getSystemConfig().getUpdatePath());
	}

	/** Downloads the JRE package into update/; the service is not restarted here. */
	public void getJREUpdate(IAgentHandlers agentData, UpdateRequest r, AgentBackendService service) throws Exception {
		download(agentData, r, agentData.getConfigHandler().getSystemConfig().getUpdatePath());
	}

	public UpdateRequest checkForModelUpdate(IAgentHandlers agentData, boolean b) throws Exception {
		File v = new File(agentData.getConfigHandler().getSystemConfig().getDefinitionsPath(), MODEL_VERSION_FILE);
		return check(agentData, "model", v.isFile() ? Files.readString(v.toPath()).trim() : null, 0);
	}

	/** Downloads into tempPath, then installs the file as definitions/parts.properties. */
	public void getModelUpdate(IAgentHandlers agentData, UpdateRequest r, String tempPath) throws Exception {
		SystemConfig sys = agentData.getConfigHandler().getSystemConfig();
		File f = download(agentData, r, tempPath);
		Files.move(f.toPath(), new File(sys.getDefinitionsPath(), "parts.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(new File(sys.getDefinitionsPath(), MODEL_VERSION_FILE).toPath(), r.version);
		LogManager.logger.getLog().info("Model definitions " + r.version + " installed");
	}

	public UpdateRequest checkForKeyUpdate(IAgentHandlers agentData, boolean b) throws Exception {
		return check(agentData, "key", null, 0);
	}

	/** Stores the key file the server sent in config/keys; the licence handler checks it. */
	public void getKeyUpdate(IAgentHandlers agentData, UpdateRequest r) throws Exception {
		File keys = new File(agentData.getConfigHandler().getSystemConfig().getConfigPath(), "keys");
		keys.mkdirs();
		download(agentData, r, keys.getAbsolutePath());
	}

	private UpdateRequest check(IAgentHandlers agentData, String type, String version, int productType) throws Exception {
		UpdateRequest r = new UpdateRequest();
		r.productType = productType;
		version = version == null ? "0" : version;
		HTTPConnection con = open(agentData, "/update/check?type=" + type + "&version=" + URLEncoder.encode(version, StandardCharsets.UTF_8));
		try {
			int code = con.getResponse();
			if (code == 200) {
				Properties p = new Properties();
				p.load(new ByteArrayInputStream(con.getBody()));
				r.version = p.getProperty("version");
				r.fileName = p.getProperty("file");
				r.updateAvailable = r.updateUseable = (r.fileName != null && r.version != null);
			} else
				LogManager.logger.getLog().info("Update check " + type + " " + version + ": HTTP " + code);
		} finally {
			con.close();
		}
		return r;
	}

	private File download(IAgentHandlers agentData, UpdateRequest r, String folder) throws Exception {
		File f = new File(folder, new File(r.fileName).getName());
		HTTPConnection con = open(agentData, "/update/get?file=" + URLEncoder.encode(r.fileName, StandardCharsets.UTF_8));
		try {
			Files.write(f.toPath(), con.getBody());
		} finally {
			con.close();
		}
		LogManager.logger.getLog().info("Update " + r.fileName + " downloaded to " + f);
		return f;
	}

	/** A GET to the sync server with its login, over the sync's connection (HTTP or HTTPS, timeout, proxy, trust). */
	private HTTPConnection open(IAgentHandlers agentData, String path) throws Exception {
		SyncConfig sc = agentData.getConfigHandler().getSyncConfig();
		HTTPConnection con = AgentSyncHandler.getNewInstance(agentData.getConfigHandler().getAgentId()).connection();
		con.get(sc.getSyncServerURL() + ":" + sc.getSyncServerPort() + path, sc.getSyncServerLoginName(), sc.getSyncServerLoginPasswd());
		return con;
	}
}

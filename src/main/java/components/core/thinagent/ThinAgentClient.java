/*
 * Persists one thin agent's id, master, sync timestamps and location as ThinAgentClient.json in a
 * folder. The config data stays out of that JSON.
 */
package components.core.thinagent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.common.mapper.JSONMapper;
import components.core.contacts.Location;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;

/** A thin agent of a master agent; kept in thinagents/<agentId>/ (ThinAgentClient.json and the config files). */
public class ThinAgentClient {

	public String agentId;
	public String masterAgentId;
	public Timestamp upSyncTimestamp;
	public Timestamp downSyncTimestamp;
	public Location location;
	/**
	 * Left out of the JSON, so load leaves configData null and the caller must fill it.
	 */
	@JsonIgnore
	public ThinAgentConfigData configData;

	public static ThinAgentClient load(Path folder) throws Exception {
		return JSONMapper.fromJSON(Files.readString(folder.resolve("ThinAgentClient.json")), ThinAgentClient.class);
	}

	public void save(Path folder) throws Exception {
		// Creates missing folders first, so the first save of a new thin agent works.
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("ThinAgentClient.json"), JSONMapper.toJSON(this), StandardCharsets.UTF_8);
	}
}

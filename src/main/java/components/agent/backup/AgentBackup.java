/*
 * Builds a backup by first staging into dataPath itself: it writes the database as an SQL script,
 * copies the config and thin agent folders there, then zips everything under dataPath into the
 * backup folder. Files already present in dataPath end up in the zip too.
 */
package components.agent.backup;

import components.agent.interfaces.IAgentHandlers;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.core.configuration.BackupConfig;
import components.core.configuration.SystemConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the database script, config/ and thinagents/ in dataPath and zips them to
 * backup/backup_<time>.zip. With a backup password the database script is AES encrypted by H2.
 */
public class AgentBackup {
	private final BackupConfig config;
	private final String dataPath;

	public AgentBackup(BackupConfig config, String dataPath) {
		this.config = config;
		this.dataPath = dataPath;
	}

	public void runBackup(IAgentHandlers agentData) throws Exception {
		SystemConfig sys = agentData.getConfigHandler().getSystemConfig();
		String script = Paths.get(dataPath, "agent.sql").toString();
		try {
			// SCRIPT TO, with or without CIPHER AES PASSWORD, is H2 syntax; a null or empty backup
			// password gives a plain script.
			if (StringUtils.isNullOrEmpty(config.getBackupPassword()))
				agentData.getStoreHandler().getStore().query("SCRIPT TO ?", script);
			else
				agentData.getStoreHandler().getStore().query("SCRIPT TO ? CIPHER AES PASSWORD ?", script, config.getBackupPassword());
		} finally {
			// The store connection is closed even when the script export fails.
			agentData.cleanupStoreHandlers();
		}
		// Files.walk yields the root first, so each target directory is created before the files
		// inside it are copied.
		copy(Paths.get(sys.getConfigPath()), Paths.get(dataPath, "config"));
		copy(Paths.get(sys.getThinAgentDataPath()), Paths.get(dataPath, "thinagents"));

		Path src = Paths.get(dataPath);
		// The name has one-second resolution, so two backups in the same second write to the same
		// zip, and newOutputStream truncates the earlier one.
		Path zip = Paths.get(sys.getBackupPath(), "backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(src)) {
			// skip(1) drops dataPath itself, so the zip has no entry with an empty name.
			for (Path p : (Iterable<Path>) files.skip(1)::iterator) {
				boolean dir = Files.isDirectory(p);
				// Entry names are relative with forward slashes, and directories end in "/", for
				// example "config/" followed by "config/contacts.xml".
				out.putNextEntry(new ZipEntry(src.relativize(p).toString().replace('\\', '/') + (dir ? "/" : "")));
				if (!dir)
					Files.copy(p, out);
				out.closeEntry();
			}
		}
		LogManager.logger.getLog().info("Backup written to " + zip);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}

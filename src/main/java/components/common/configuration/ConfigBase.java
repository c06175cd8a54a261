package components.common.configuration;

import components.base.mapper.XMLMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A config kept as XML file <path>/<SimpleClassName>.xml. */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ConfigBase {
	protected int version;
	/** Last save with updateTimestamp (ms). */
	public long timestamp;

	protected abstract int currentVersion();

	/** A new default instance when the file is missing. */
	public static <T extends ConfigBase> T load(String path, Class<T> type) throws Exception {
		File f = new File(path, type.getSimpleName() + ".xml");
		T config = f.exists() ? XMLMapper.fromXML(Files.readAllBytes(f.toPath()), type)
				: type.getDeclaredConstructor().newInstance();
		config.decodePasswords(path);
		return config;
	}

	/** writeBak keeps the previous file as <SimpleName>.xml.bak. */
	public synchronized void save(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		File f = new File(path, getClass().getSimpleName() + ".xml");
		f.getParentFile().mkdirs();
		if (writeBak && f.exists())
			Files.copy(f.toPath(), new File(path, f.getName() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (updateTimestamp)
			timestamp = System.currentTimeMillis();
		version = currentVersion();
		encodePasswords();
		try {
			Files.write(f.toPath(), XMLMapper.toXML(this));
		} finally {
			decodePasswords(path);
		}
	}

	/** Saves when the code's version is newer than the stored one. */
	public void update(String path, boolean updateTimestamp, boolean writeBak) throws Exception {
		if (currentVersion() > version)
			save(path, updateTimestamp, writeBak);
	}

	/** Hooks for configs with secrets. */
	public void encodePasswords() {
	}

	public void decodePasswords(String path) {
	}

	@SuppressWarnings("unchecked")
	protected <T extends ConfigBase> T copy() throws Exception {
		return (T) XMLMapper.fromXML(XMLMapper.toXML(this), getClass());
	}
}

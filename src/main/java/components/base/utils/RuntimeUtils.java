/*
 * Holds the runtime switches, each read from a system property once when the single instance is
 * created, and offers platform and package queries. Properties set after class loading are not
 * seen.
 */
package components.base.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Runtime switches, read from system properties -Dagent.<name>=true at start. */
public class RuntimeUtils {
	private static final RuntimeUtils instance = new RuntimeUtils();
	/**
	 * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case. A
	 * missing property or any other value gives false.
	 */
	public boolean skipSync = flag("skipSync");
	public boolean skipMailout = flag("skipMailout");
	public boolean syncMailout = flag("syncMailout");
	public boolean sequisoftMailout = flag("sequisoftMailout");
	public boolean skipAMQ = flag("skipAMQ");
	public boolean logRestRequests = flag("logRestRequests");
	public boolean logRestParams = flag("logRestParams");
	public boolean useDevGUI = flag("useDevGUI");

	private static boolean flag(String name) {
		return Boolean.getBoolean("agent." + name);
	}

	public static RuntimeUtils getInstance() {
		return instance;
	}

	public boolean isRaspberry() {
		try {
			// Matches the text "Raspberry" in the device-tree model file; any read failure, such
			// as the file being absent on other systems, gives false.
			return new String(Files.readAllBytes(Paths.get("/proc/device-tree/model"))).contains("Raspberry");
		} catch (Exception e) {
			return false;
		}
	}

	/** Version and build from the jar manifest; "1.0.0"/"dev" outside a jar. */
	public PackageInfo getPackage(String name) {
		// Can be null, and the manifest values can be null when the classes are not loaded from a
		// jar with a manifest.
		Package p = RuntimeUtils.class.getPackage();
		String version = p != null ? p.getImplementationVersion() : null;
		String vendor = p != null ? p.getSpecificationVendor() : null;
		return new PackageInfo(version != null ? version : "1.0.0", vendor != null ? vendor : "dev");
	}
}

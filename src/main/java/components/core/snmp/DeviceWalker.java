package components.core.snmp;

import components.snmp.SnmpRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/** The walk of a device; saveWalk writes it as `OID = value` lines. */
public class DeviceWalker {
	public final String ipAddress;
	public final SortedMap<OID, Variable> values;
	private final String walksPath;

	/** Walks from rootOid (the whole device when null). */
	public DeviceWalker(SnmpRequest req, String rootOid, String walksPath) throws IOException {
		this.ipAddress = req.ipAddress;
		this.walksPath = walksPath;
		values = req.walk(rootOid == null ? "1.3.6.1" : rootOid);
	}

	/** Writes walks/walk_<ip>_<time>.txt and returns its path. */
	public String saveWalk() throws IOException {
		File f = new File(walksPath,
				"walk_" + ipAddress + "_" + new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new Date()) + ".txt");
		try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
			for (Map.Entry<OID, Variable> e : values.entrySet())
				w.println(e.getKey().toDottedString() + " = " + e.getValue());
		}
		return f.getAbsolutePath();
	}
}

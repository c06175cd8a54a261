package components.snmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The last SNMP exception per IP address. */
public class SnmpApiExceptions {
	private static final Map<String, Exception> last = new ConcurrentHashMap<>();

	public static void put(String ipAddress, Exception e) {
		last.put(String.valueOf(ipAddress), e);
	}

	/** Returns and removes the last exception recorded for the address, or null. */
	public static Exception pop(String ipAddress) {
		return last.remove(String.valueOf(ipAddress));
	}
}

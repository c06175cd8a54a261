package components.core.netscan;

/** The result of adding devices by address: resultCode 0 = added; count = devices added. */
public class ScanResult {
	public static final int ADDED = 0, NOT_REACHABLE = 1, NOT_PRINTER = 2, EXISTS = 3, UNKNOWN_HOST = 4;

	public int resultCode;
	public String ipAddress;
	public String deviceId;
	public String message;
	public int count;
}

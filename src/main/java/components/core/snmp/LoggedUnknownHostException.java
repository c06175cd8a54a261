package components.core.snmp;

/** A host name that does not resolve; reported by its message only. */
public class LoggedUnknownHostException extends Exception {
	public LoggedUnknownHostException(String message, Throwable cause) {
		super(message, cause);
	}
}

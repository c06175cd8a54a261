package components.base.exceptions;

/** An exception whose text was already logged where it was thrown. */
public class LoggedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoggedException(String message) {
		super(message);
	}

	public LoggedException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoggedException(Throwable cause) {
		super(cause);
	}
}

package components.base.error;

/** One recorded error: its message and the message of its innermost cause. */
public class ErrorInfo {
	public String message;
	public String nestedMessage;

	public ErrorInfo(Exception e) {
		message = e.getMessage() != null ? e.getMessage() : e.toString();
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		nestedMessage = root.getMessage() != null ? root.getMessage() : root.toString();
	}

	public String getNestedMessage() {
		return nestedMessage;
	}
}

package components.base.error;

import components.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/** Collects the errors of one request; the last one is answered to the caller. */
public class ErrorCollector {
	private final LogManager logger;
	private final List<ErrorInfo> errors = new ArrayList<>();
	public String lastMessage;
	public ErrorInfo lastError;

	public ErrorCollector(LogManager logger) {
		this.logger = logger;
	}

	public void handleException(Exception e) {
		handleException(e, true);
	}

	/** trace false: log the message only. */
	public void handleException(Exception e, boolean trace) {
		lastError = new ErrorInfo(e);
		lastMessage = lastError.message;
		errors.add(lastError);
		ErrorHandler.handleException(logger != null ? logger.getLog() : null, e, trace);
	}

	public boolean hasError() {
		return lastError != null;
	}

	public List<ErrorInfo> getErrors() {
		return errors;
	}
}

package components.common.backend.login;

import javax.servlet.http.HttpServletRequest;

public interface IBackendLogin {
	/** The logged-in user of the request. */
	UserLogin getLogin(HttpServletRequest req);
}

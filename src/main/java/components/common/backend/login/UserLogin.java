/*
 * The user that IBackendLogin.getLogin reports for a request.
 */
package components.common.backend.login;

public class UserLogin {
	/** The user name. */
	public String userLogin;

	public UserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
}

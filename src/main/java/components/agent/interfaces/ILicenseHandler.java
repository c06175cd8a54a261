/*
 * Updates each print device's license flag from the key files present.
 */
package components.agent.interfaces;

public interface ILicenseHandler {
	void checkKeys() throws Exception;
}

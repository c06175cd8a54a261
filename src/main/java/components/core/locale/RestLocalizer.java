/*
 * Holds user-facing message texts as public mutable fields. Several of them are String.format
 * templates.
 */
package components.core.locale;

/** The English texts; %s/%d are String.format arguments. */
public class RestLocalizer {
	/**
	 * This text and the four after it each take one %s argument, the server or host shown in the
	 * message.
	 */
	public String syncMailError403 = "Sync server %s refused the login (403)";
	public String syncMailError406 = "Sync server %s did not accept the data (406)";
	public String syncMailError408 = "Sync server %s timed out (408)";
	public String syncError407 = "Proxy authentication required for %s (407)";
	public String syncMailError500 = "Sync server %s reported an internal error (500)";
	/**
	 * Takes a string and then an integer, e.g. String.format(syncErrorDefault, host, 502) ends in
	 * "failed with HTTP status 502".
	 */
	public String syncErrorDefault = "Sync with %s failed with HTTP status %d";
	public String syncMailFailed = "Sending the sync data failed";
	public String remoteCmdRequested = "Remote command requested";
	public String deviceNotReachable = "Device not reachable";
	public String deviceMacInvalid = "The MAC address of the device differs from the stored one";
	public String noLicense = "No license for this device";
	public String licenseDeactivated = "The license of this device is deactivated";
	public String supplyAllreadyOrdered = "Supply already ordered";
	public String syncSuccess = "Sync successful";
	/**
	 * Takes one string argument.
	 */
	public String invalidRestCall = "Invalid REST call: %s";
	public String snmpSetFailed = "Setting the SNMP values failed";
}

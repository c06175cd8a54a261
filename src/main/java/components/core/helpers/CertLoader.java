/*
 * Reads one X.509 certificate by alias out of a PKCS12 keystore file.
 */
package components.core.helpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class CertLoader {
	/** The certificate under alias in a PKCS12 file. */
	public static X509Certificate loadRootCa(String alias, char[] password, String p12Path) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12Path)) {
			// The password unlocks the file, and a wrong one makes load throw.
			ks.load(in, password);
		}
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		// getCertificate gives null for a missing alias, which is turned into an exception naming
		// both alias and file.
		if (cert == null)
			throw new Exception("No certificate " + alias + " in " + p12Path);
		return cert;
	}
}

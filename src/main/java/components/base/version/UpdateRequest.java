package components.base.version;

/**
 * The update server's answer for one package type (agent, jre, model or key).
 */
public class UpdateRequest {
	public boolean updateAvailable;
	public boolean updateUseable;
	// 1 = agent package, 98 = JRE package
	public int productType;
	// version and file name of the offered package
	public String version;
	public String fileName;
}

package components.core.device;

/** The service contract of a printer. */
public class Contract {
	public String contractNo;
	public String contractName;
}

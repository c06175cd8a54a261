package components.core.contacts;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The dealer's customer this agent runs for. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Client {
	public String contactNo = "";
}

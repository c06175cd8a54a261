/*
 * A location record with an id and an address, serialized field by field through JAXB.
 */
package components.core.contacts;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Location {
	public String locationId;
	public String street;
	public String city;
}

/*
 * One SNMP access profile with community, port, timeouts and retry count; JAXB serializes it field
 * by field.
 */
package components.core.configuration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpSetting {
	public String snmpConfigId;
	public String community = "public";
	/**
	 * 161 is the standard SNMP agent port.
	 */
	public int port = 161;
	/** ms */
	public int snmpTimeout = 1500;
	public int snmpPhase2Timeout = 3000;
	public int retries = 1;

	public String getSnmpConfigId() {
		return snmpConfigId;
	}

	public void setSnmpConfigId(String id) {
		snmpConfigId = id;
	}

	public int getSnmpTimeout() {
		return snmpTimeout;
	}

	public void setSnmpPhase2Timeout(int t) {
		snmpPhase2Timeout = t;
	}
}

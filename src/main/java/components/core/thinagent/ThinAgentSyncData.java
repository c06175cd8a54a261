/*
 * Carries one sync message between a master agent and a thin agent as public JAXB-mapped fields,
 * where a message may fill any subset of the device lists, event, remote command and configuration
 * payload, and targetAgentId picks the recipient's queue.
 */
package components.core.thinagent;

import components.agent.notifications.Notification;
import components.core.device.list.DeviceList;
import components.core.sync.RemoteCommand;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A message between a master agent and a thin agent (XML). */
@XmlAccessorType(XmlAccessType.FIELD)
public class ThinAgentSyncData {

	public String masterAgentId;
	public String targetAgentId;
	public String agentId;
	public String dealerNo;
	public boolean fullSync;
	public DeviceList smtpDeviceData;
	public DeviceList localAgentDeviceData;
	public Notification event;
	public RemoteCommand remoteCommand;
	public ThinAgentConfigData configData;
}

/*
 * Holds the agent's identity (agent id and dealer number) and two flags, each exposed as a public
 * field with a getter. currentVersion reports format version 1 to ConfigBase.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;

public class AgentConfig extends ConfigBase {
	public String agentId = "agent1";
	public String dealerNo = "D1";
	public boolean thinAgentServiceBooked;
	/** Server site: commands are queued as remote commands for the agent. */
	public boolean serverSite;

	@Override
	protected int currentVersion() {
		return 1;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getDealerNo() {
		return dealerNo;
	}

	public boolean isThinAgentServiceBooked() {
		return thinAgentServiceBooked;
	}

	public boolean isServerSite() {
		return serverSite;
	}
}

/*
 * Takes commands handed over by the multi-command dispatcher and runs only the supply order,
 * change, reset and cancel commands through the agent's command handler, logging each result.
 */
package components.agent.amq;

import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqMultiXmlDispatcher;
import components.core.sync.RemoteCommand;

/** Runs the supply commands of the widget queue: order, change and their resets. */
public class AmqSupplyWidgetConsumer implements AmqMultiXmlDispatcher.CommandConsumer {

	protected String agentId;
	protected String dealerNo;

	public AmqSupplyWidgetConsumer(String agentId, String dealerNo) {
		this.agentId = agentId;
		this.dealerNo = dealerNo;
	}

	@Override
	public boolean consume(RemoteCommand cmd) throws Exception {
		// Any other command returns false and is not run; exceptions from runCmd are not caught
		// here and reach the caller.
		switch (cmd.remoteCmd) {
		case OrderSupply:
		case ChangeSupply:
		case ResetSupplyOrder:
		case CancelSupplyOrder:
		case ResetSupplyChange:
			String res = AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler()
					.runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId, cmd.stringValue, true);
			LogManager.logger.getLog().info("Supply widget " + cmd.remoteCmd + " " + cmd.deviceId + ": " + res);
			return true;
		default:
			return false;
		}
	}
}

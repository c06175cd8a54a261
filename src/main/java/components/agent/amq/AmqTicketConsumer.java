/*
 * Runs the command carried by a ticket delivery through the agent's command handler and logs the
 * result; unlike the request/reply consumer, nothing is published back.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.sync.RemoteCommand;

/** Runs the RemoteCommand of a ticket. */
public class AmqTicketConsumer extends AmqXmlConsumer<RemoteCommand> {

	public AmqTicketConsumer(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel, agentId, dealerNo);
	}

	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, RemoteCommand cmd) {
		try {
			// A failing command is passed to ErrorHandler and reported as false, so the result
			// appears only in the log.
			String res = AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler()
					.runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId, cmd.stringValue, true);
			LogManager.logger.getLog().info("Ticket " + cmd.remoteCmd + " " + cmd.deviceId + ": " + res);
			return true;
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			return false;
		}
	}
}

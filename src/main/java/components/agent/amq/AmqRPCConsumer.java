/*
 * Answers a request/reply delivery. It runs the decoded command through the agent's command
 * handler, then publishes the same command back as XML to the request's reply queue with the
 * request's correlation id, so the caller can match the answer to its request.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.sync.RemoteCommand;

/** Runs a RemoteCommand and replies to replyTo with the command, its stringValue set to the result. */
public class AmqRPCConsumer extends AmqXmlConsumer<RemoteCommand> {

	public AmqRPCConsumer(Channel channel, String agentId, String contactNo) throws Exception {
		super(channel, agentId, contactNo);
	}

	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, RemoteCommand cmd) {
		try {
			try {
				// If the command throws, its message becomes the reply value, so the caller still
				// gets an answer rather than none.
				cmd.stringValue = AgentManager.getInstance().getAgentHandlerHolder(agentId).getCommandHandler()
						.runCmd(cmd.remoteCmd, cmd.deviceId, cmd.tonerId, cmd.stringValue, true);
			} catch (Exception e) {
				cmd.stringValue = e.getMessage();
			}
			// The empty exchange name is the default exchange, which routes by queue name, so
			// replyTo works directly as the routing key.
			getChannel().basicPublish("", properties.getReplyTo(),
					new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId()).build(), XMLMapper.toXML(cmd));
			return true;
		} catch (Exception e) {
			// Only a failure to look up the handler, serialize or publish reaches this point, and
			// then no reply is sent.
			ErrorHandler.handleException(e);
			return false;
		}
	}
}

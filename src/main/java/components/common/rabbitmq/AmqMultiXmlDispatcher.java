package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.core.sync.RemoteCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Feeds one queue of RemoteCommand messages to several consumers; the first that takes a command runs it. */
public class AmqMultiXmlDispatcher extends AmqXmlConsumer<RemoteCommand> {

	/** A consumer of the dispatcher: returns false for commands it does not handle. */
	public interface CommandConsumer {
		boolean consume(RemoteCommand cmd) throws Exception;
	}

	private final List<CommandConsumer> consumers = new CopyOnWriteArrayList<>();

	public AmqMultiXmlDispatcher(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel, agentId, dealerNo);
	}

	public void addConsumer(CommandConsumer consumer) {
		consumers.add(consumer);
	}

	/** Always true: a command is acknowledged once offered, also when it failed or nobody took it. */
	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, RemoteCommand cmd) {
		try {
			for (CommandConsumer c : consumers) {
				if (c.consume(cmd)) {
					return true;
				}
			}
			LogManager.logger.getLog().warning("Widget command not handled: " + cmd.remoteCmd);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return true;
	}
}

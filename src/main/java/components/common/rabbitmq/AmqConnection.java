package components.common.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import components.base.log.LogManager;

import java.io.IOException;
import java.util.Map;

/** One RabbitMQ connection with one channel. */
public class AmqConnection {

	protected AmqConfig config;
	protected Connection connection;
	protected Channel channel;

	public AmqConnection() {
	}

	public boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	public void connect(AmqConfig config, String agentId, String clientType, String dealerNo, String version) throws Exception {
		this.config = config;
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.hostName);
		factory.setPort(config.port);
		factory.setUsername(config.userName);
		factory.setPassword(config.password);
		factory.setVirtualHost(config.virtualHost);
		// shown by the broker for each connection
		Map<String, Object> props = factory.getClientProperties();
		props.put("agentId", agentId);
		props.put("dealerNo", dealerNo);
		props.put("clientVersion", version);
		connection = factory.newConnection(clientType + " " + agentId);
	}

	public boolean isChannelOpen() {
		return channel != null && channel.isOpen();
	}

	public void openChannel() throws Exception {
		channel = connection.createChannel();
	}

	public Channel getChannel() {
		return channel;
	}

	/** Cancels the consumer with that tag; a tag not registered on the channel is ignored. */
	public void channelCancel(String consumerTag) throws Exception {
		if (!isChannelOpen()) {
			return;
		}
		try {
			// amqp-client throws "Unknown consumerTag" before sending anything, the channel stays open
			channel.basicCancel(consumerTag);
		} catch (IOException e) {
			LogManager.logger.getLog().fine("No consumer " + consumerTag + ": " + e.getMessage());
		}
	}

	public void closeChannel() throws Exception {
		if (isChannelOpen()) {
			channel.close();
		}
		channel = null;
	}

	public void disconnect() throws Exception {
		if (isConnected()) {
			connection.close();
		}
		connection = null;
	}
}

package components.core.thinagent;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

import components.base.mapper.XMLMapper;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/** A direct exchange per dealer and master agent, the master queue and a slave queue per thin agent (routing key = queue name). */
public class ThinAgentSyncQueue extends AmqConnection {

	private final String dealerNo;
	private final String masterAgentId;
	private final Logger log;
	private final BlockingQueue<ThinAgentSyncData> messages = new LinkedBlockingQueue<>();
	private Thread sender;

	public ThinAgentSyncQueue(String dealerNo, String masterAgentId, String agentId, Logger log) {
		this.dealerNo = dealerNo;
		this.masterAgentId = masterAgentId;
		this.log = log;
	}

	public AmqConfig getConfig() {
		return config;
	}

	public String getExchangeName() {
		return dealerNo + "_" + masterAgentId + "_thinagents";
	}

	public String getMasterQueueName() {
		return dealerNo + "_" + masterAgentId + "_master";
	}

	public String getSlaveQueueName(String targetAgentId) {
		return dealerNo + "_" + masterAgentId + "_slave_" + targetAgentId;
	}

	public void setupMasterExchange() throws Exception {
		channel.exchangeDeclare(getExchangeName(), BuiltinExchangeType.DIRECT, true);
	}

	public void setupMasterThinAgentAmq() throws Exception {
		declareQueue(getMasterQueueName());
	}

	/** Declares a durable queue bound to the exchange under its own name. */
	public synchronized void declareQueue(String queueName) throws Exception {
		channel.queueDeclare(queueName, true, false, false, null);
		channel.queueBind(queueName, getExchangeName(), queueName);
	}

	public synchronized void startMessageQueue() {
		if (sender != null) {
			return;
		}
		sender = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				ThinAgentSyncData d = null;
				try {
					d = messages.take();
					publish(d, new AMQP.BasicProperties());
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					log.warning("ThinAgent message to " + (d == null ? "" : d.targetAgentId) + " not sent: " + e);
				}
			}
		}, "ThinAgentSyncQueue " + masterAgentId);
		sender.setDaemon(true);
		sender.start();
	}

	public synchronized void stopMessageQueue() throws Exception {
		if (sender != null) {
			sender.interrupt();
			sender.join(5000);
			sender = null;
		}
	}

	/** Queued; the sender thread publishes it to the target's slave queue. */
	public void sendMessage(ThinAgentSyncData d) throws Exception {
		messages.put(d);
	}

	/** The RPC request: published now, the reply goes to the master queue with the same correlation id. */
	public void sendDirectMessage(ThinAgentSyncData d, String correlationId) throws Exception {
		publish(d, new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(getMasterQueueName()).build());
	}

	private synchronized void publish(ThinAgentSyncData d, AMQP.BasicProperties props) throws Exception {
		String queue = getSlaveQueueName(d.targetAgentId);
		declareQueue(queue);
		channel.basicPublish(getExchangeName(), queue, props, XMLMapper.toXML(d));
		log.info("ThinAgent message sent to " + queue);
	}

	/** Throws when the queue does not exist; checked on its own channel, as the 404 closes it. */
	public AMQP.Queue.DeclareOk queueExists(String queueName) throws Exception {
		Channel ch = connection.createChannel();
		try {
			return ch.queueDeclarePassive(queueName);
		} finally {
			if (ch.isOpen()) {
				ch.close();
			}
		}
	}
}

/*
 * Takes thin agent sync messages from RabbitMQ and hands each one to the agent's ThinAgentCore.
 * handleDelivery first raises the full-sync request on the current config when the message asks
 * for it. It then chooses one payload to dispatch, and takes the downstream task lock only for
 * SMTP device data. The boolean it returns comes from the core handler, or is false when
 * interrupted.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import components.agent.interfaces.IStoreHandler;
import components.agent.thinagent.ThinAgentCore;
import components.common.rabbitmq.AmqXmlConsumer;
import components.core.manager.ConfigManager;
import components.core.manager.LockManager;
import components.core.thinagent.ThinAgentSyncData;

/**
 * DataConsumer for filtering and dispatching
 * ThinAgent sync data from Rabbit MQ
 * 
 */

public class AmqDeviceDataConsumer extends AmqXmlConsumer<ThinAgentSyncData> {

	protected IStoreHandler storeHandler = null;

	/**
	 * Label given by the creator; AmqManager passes "Number1" for the thin agent consumer.
	 */
	protected String name;

	public AmqDeviceDataConsumer(Channel channel, String agentId, String dealerNo, String name) throws Exception {
		super(channel, agentId, dealerNo);
		this.name = name;
	}

	@Override
	public boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, ThinAgentSyncData data) {
		// Stays false when an InterruptedException cuts the handling short, so the base consumer
		// sees the message as not handled.
		boolean result = false;
		try {
			// The full-sync request is raised before dispatch and whatever payload the message
			// carries, so a message with no payload still triggers it.
			if(data.fullSync) {
				ConfigManager.getCurrentConfig().setFullThinSyncRequested(true);
			}
			// Payloads are tested in a fixed order and only the first non-null one is dispatched,
			// so a message carrying both SMTP and local agent data is handled as SMTP only.
			if(data.smtpDeviceData != null) {
				// consume with lock
				LockManager.getInstance().getDownstreamTaskLock();
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, data, data.smtpDeviceData);
			} else if(data.localAgentDeviceData != null) {
				// consume without lock
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, data, data.localAgentDeviceData);
			} else if(data.event != null) {
				// consume without lock
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, data, data.event);
			} else {
				// consume without lock
				result = ThinAgentCore.getInstance(agentId).handleReceivedData(properties, data);
			}
		} catch (InterruptedException e) {
			// Not handled: the interrupt is kept and the message goes back to the queue.
			Thread.currentThread().interrupt();
		} finally {
			// The finally block runs after every branch and after an interrupt.
			LockManager.getInstance().freeDownstreamTaskLock();
		}
		return result;
	}

}

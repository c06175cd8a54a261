// Stand-in for a thin agent: a remote agent that reaches its master agent over RabbitMQ.
package components;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Delivery;

import components.base.mapper.XMLMapper;
import components.agent.notifications.Notification;
import components.common.rabbitmq.AmqConfig;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentSyncQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/** Consumes its slave queue, answers RPC requests with the state of its devices, publishes to the master queue. */
public class ThinAgent {
	public final String dealerNo, masterAgentId, agentId;
	public final ThinAgentSyncQueue queue;
	public final DeviceList devices = new DeviceList();
	public final List<ThinAgentSyncData> received = new CopyOnWriteArrayList<>();
	private String tag;

	public ThinAgent(String dealerNo, String masterAgentId, String agentId) {
		this.dealerNo = dealerNo;
		this.masterAgentId = masterAgentId;
		this.agentId = agentId;
		queue = new ThinAgentSyncQueue(dealerNo, masterAgentId, agentId, Logger.getLogger("ThinAgent"));
	}

	public ThinAgent start(AmqConfig config) throws Exception {
		queue.connect(config, agentId, "ThinAgent", dealerNo, "stub");
		queue.openChannel();
		queue.setupMasterExchange();
		queue.setupMasterThinAgentAmq();
		String slave = queue.getSlaveQueueName(agentId);
		queue.declareQueue(slave);
		tag = queue.getChannel().basicConsume(slave, true, (t, d) -> handle(d), t -> { });
		return this;
	}

	public void stop() throws Exception {
		queue.channelCancel(tag);
		queue.closeChannel();
		queue.disconnect();
	}

	private void handle(Delivery d) {
		try {
			ThinAgentSyncData data = XMLMapper.fromXML(d.getBody(), ThinAgentSyncData.class);
			received.add(data);
			if (data.smtpDeviceData != null) {
				for (NetworkDevice n : data.smtpDeviceData) {
					devices.removeIf(o -> o.deviceId.equals(n.deviceId));
					devices.add(n);
				}
			}
			if (d.getProperties().getReplyTo() != null) {
				ThinAgentSyncData answer = new ThinAgentSyncData();
				answer.smtpDeviceData = new DeviceList();
				for (NetworkDevice n : devices) {
					if (n.deviceId.equals(data.remoteCommand.deviceId)) {
						answer.smtpDeviceData.add(n);
					}
				}
				answer.agentId = agentId;
				queue.getChannel().basicPublish("", d.getProperties().getReplyTo(),
						new AMQP.BasicProperties.Builder().correlationId(d.getProperties().getCorrelationId()).build(), XMLMapper.toXML(answer));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Publishes to the master queue as this thin agent. */
	public void send(ThinAgentSyncData data) throws Exception {
		data.agentId = agentId;
		data.masterAgentId = masterAgentId;
		data.dealerNo = dealerNo;
		queue.getChannel().basicPublish(queue.getExchangeName(), queue.getMasterQueueName(), null, XMLMapper.toXML(data));
	}

	/** args: host dealerNo masterAgentId thinAgentId deviceIp — sends a device, an event and a sync request, then stays. */
	public static void main(String[] a) throws Exception {
		AmqConfig c = new AmqConfig();
		c.hostName = a[0];
		ThinAgent t = new ThinAgent(a[1], a[2], a[3]).start(c);
		NetworkDevice dev = new NetworkDevice();
		dev.deviceId = a[3] + "_" + a[4];
		dev.ipAddress = a[4];
		dev.isReachable = true;
		t.devices.add(dev);
		ThinAgentSyncData d = new ThinAgentSyncData();
		d.smtpDeviceData = t.devices;
		t.send(d);
		d = new ThinAgentSyncData();
		d.event = new Notification();
		d.event.subject = "ThinAgent " + a[3] + " started";
		d.event.bodyText = "ThinAgent " + a[3] + " serves " + a[4];
		t.send(d);
		t.send(new ThinAgentSyncData());
		System.out.println("ThinAgent " + a[3] + " running");
		Thread.sleep(Long.MAX_VALUE);
	}
}

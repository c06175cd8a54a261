/*
 * Holds this agent's RabbitMQ connections and consumers as one process-wide instance: widget and
 * ticket consumers share one connection, RPC has its own, and thin agent sync uses both a consumer
 * connection and a ThinAgentSyncQueue for outgoing messages. initInstance builds everything once,
 * and reinitInstance closes it and builds it again. The thin agent path always sets up the master
 * exchange and queue through outQueue first, and starts the consumer on that queue only if the
 * setup worked. sendSyncData and sendRPCData publish through outQueue. RPC replies are matched to
 * requests by a correlation id registered on thinConsumer, and the sender blocks until the reply
 * arrives.
 */
package components.agent.amq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqConnection;
import components.common.rabbitmq.AmqDeliveryResult;
import components.common.rabbitmq.AmqMultiXmlDispatcher;
import components.core.handler.LogHandler;
import components.core.thinagent.ThinAgentSyncData;
import components.core.thinagent.ThinAgentSyncQueue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class AmqManager {

	/**
	 * Queue names are built as dealerNo + "_" + agentId + suffix; for example, dealer "D1" and
	 * agent "A7" give "D1_A7_widget".
	 */
	private static final String widgetSuffix = "_widget";
	private static final String rpcSuffix = "_rpc";
	private static final String ticketSuffix = "_ticket";

	/**
	 * Publishing side of thin agent sync and the source of the master queue name the consumer
	 * reads. It is null unless the thin agent service is booked.
	 */
	private ThinAgentSyncQueue outQueue = null;

	///////////////////////////////////////////////////////////
	// Singleton Block
	///////////////////////////////////////////////////////////

	private static AmqManager instance;

	///////////////////////////////////////////////////////////
	// Variable Block
	///////////////////////////////////////////////////////////

	private AmqConnection thinConnection = null;
	/**
	 * Kept so sendRPCData can register correlation callbacks; it is set by
	 * initThinAgentDataConsumer and cleared by closeThinConnections.
	 */
	private AmqDeviceDataConsumer thinConsumer = null;
	/**
	 * Shared by the widget dispatcher and the ticket consumer; initTicketConsumer reuses it if it
	 * already exists.
	 */
	private AmqConnection widgetConnection = null;
	private AmqConnection rpcConnection = null;
	private AmqConfig config = null;
	private String agentId = null;
	public synchronized String getDealerNo() {
		return dealerNo;
	}

	public synchronized void setDealerNo(String dealerNo) {
		this.dealerNo = dealerNo;
	}

	/**
	 * Required by every consumer setup; each init method throws if it is null or empty.
	 */
	private String dealerNo = null;

	/**
	 * An empty queue name means no consumer was started for it; closeConnection and
	 * closeThinConnections test this before cancelling a consumer tag.
	 */
	private String widgetQueueName = "";
	private String rpcQueueName = "";
	private String ticketQueueName = "";
	private String thinAgentDataQueueName = "";
	/**
	 * Static flags that gate creation of the RPC and ticket consumers in initInstance.
	 */
	private static boolean initRpc = false;
	private static boolean initTicket = false;
	/**
	 * Set to true once the thin agent consumer is running and back to false when its connection is
	 * closed; read through the synchronized getter.
	 */
	private static boolean thinAgentInitialized = false;

	///////////////////////////////////////////////////////////
	// Get Instance
	///////////////////////////////////////////////////////////

	public static AmqManager getInstance() {
		// Returns null until initInstance has run, and also between the reset and the rebuild
		// inside reinitInstance.
		return instance;
	}

	///////////////////////////////////////////////////////////
	// Initializer
	///////////////////////////////////////////////////////////

	protected void finalize() throws Throwable {
		// Closes every connection when the instance is garbage collected.
		closeConnection();
		super.finalize();
	}

	/**
	 * Only builds when no instance exists; later calls ignore their arguments and return the
	 * existing instance. Setup runs in this order: widget, RPC, ticket, then thin agent.
	 */
	public static AmqManager initInstance(String dealerNo, String agentId, AmqConfig config) throws Exception {

		if (instance == null) {
			instance = new AmqManager();
			instance.agentId = agentId;
			instance.dealerNo = dealerNo;
			instance.config = config;
			// With AMQ skipped, the instance keeps its identity and config but opens no
			// connections.
			if(RuntimeUtils.getInstance().skipAMQ) { return instance; }
			// Do the init

			if(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed()) {
				instance.initWidgetConsumers();
			}

			if(AmqManager.initRpc) {
				instance.initRPCConsumer();
			}

			if(AmqManager.initTicket) {
				instance.initTicketConsumer();
			}

			if (AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked()){

				// Create ThinAgent Logger
				if(LogManager.logger.getLogSync() == null) {
					LogManager.logger.initLogSync();
				}
				if(LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
					LogHandler.getHandler(LogManager.logger).initLogThinAgent();
				}
				
				instance.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);

				// init consumer for QueueName given by instance
				if (instance.initThinAgentMasterQueue()) {
					instance.initThinAgentDataConsumer();
				}
			}
		}

		return instance;
	}

	/**
	 * Identity is read and the old connections are closed before the instance is cleared. A null
	 * config reuses the previous one.
	 */
	public static AmqManager reinitInstance(AmqConfig config) throws Exception {
		AmqConfig configUsed = config;
		String agentId = AmqManager.instance.agentId;
		String dealerNo = AmqManager.instance.dealerNo;
		if(config == null) {
			configUsed = AmqManager.instance.config;
		}
		AmqManager.instance.closeConnection();
		// Clearing the instance is required because initInstance builds only when instance is
		// null.
		instance = null;
		return initInstance(dealerNo, agentId, configUsed);
	}

	///////////////////////////////////////////////////////////
	// Init/Close
	///////////////////////////////////////////////////////////

	public void initThinAgent() throws Exception {
		// Re-checks whether the thin agent service is booked. If it is, any existing thin
		// connections are torn down and rebuilt from a new sync queue; if not, they are closed
		// along with the thin agent log.
		if(RuntimeUtils.getInstance().skipAMQ) { return; }
		if (AgentManager.getInstance().getConfigHandler(agentId).getAgentConfig().isThinAgentServiceBooked()){

			if(LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
				LogHandler.getHandler(LogManager.logger).initLogThinAgent();
			}

			// if Channel and Connection Exist cancel them
			if (instance.outQueue != null) {
				closeThinConnections();
			}
			instance.outQueue = new ThinAgentSyncQueue(dealerNo, agentId, agentId, LogHandler.getHandler(LogManager.logger).logThinAgent);
			// init consumer for QueueName given by instance
			if (instance.initThinAgentMasterQueue()) {
				instance.initThinAgentDataConsumer();
			}
		} else {
			// if Channel and Connection Exist cancel them
			closeThinConnections();
			LogHandler.getHandler(LogManager.logger).closeLogThinAgent();
		}
	}

	public ThinAgentSyncQueue getQueue() {
		return outQueue;
	}

	/**
	 * Makes sure the thin agent log exists because the method writes to it at the end. It cancels
	 * the consumer whose tag is agentId, the tag used in initThinAgentDataConsumer, then shuts
	 * down outQueue and the consumer connection, and resets thinConsumer and the initialized flag.
	 */
	private void closeThinConnections() throws Exception {
		if(LogHandler.getHandler(LogManager.logger).logThinAgent == null) {
			LogHandler.getHandler(LogManager.logger).initLogThinAgent();
		}
		if(!StringUtils.isNullOrEmpty(thinAgentDataQueueName) && thinConnection != null) {
			thinConnection.channelCancel(agentId);
		}
		thinAgentDataQueueName = "";
		if (outQueue != null) {
			outQueue.stopMessageQueue();
			outQueue.closeChannel();
			outQueue.disconnect();
		}
		if (thinConnection != null) { 
			thinConnection.channelCancel(agentId); 
			thinConnection.closeChannel(); 
			thinConnection.disconnect();
			thinConnection = null;
			thinConsumer = null;
			thinAgentInitialized = false;
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling stopped");
		}
	}

	///////////////////////////////////////////////////////////
	// Init Consumer
	///////////////////////////////////////////////////////////

	private void initWidgetConsumers() throws Exception {
		if(AgentManager.getInstance().getDeviceHandler(agentId).getManagedDevices().isServiceWidgetUsed()) {
			if(StringUtils.isNullOrEmpty(this.dealerNo)) {
				throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Widget Consumers");
			}
			this.widgetQueueName = dealerNo + "_" + agentId + widgetSuffix;
			try {
				if (widgetConnection == null) { 
					widgetConnection = new AmqConnection();
					if(!widgetConnection.isConnected()) {
						// The last argument is a client description: implementationVersion + "
						// Build: " + specificationVendor of the agent.service package.
						widgetConnection.connect(this.config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
					}
				}

				if(!widgetConnection.isChannelOpen()) {
					widgetConnection.openChannel();
				}

				// One dispatcher receives every widget queue delivery and passes it to the supply
				// and service widget consumers it holds.
				AmqMultiXmlDispatcher dispatcher = new AmqMultiXmlDispatcher(widgetConnection.getChannel(), agentId, dealerNo);
				dispatcher.addConsumer(new AmqSupplyWidgetConsumer(agentId, dealerNo));
				dispatcher.addConsumer(new AmqServiceWidgetConsumer(agentId, dealerNo));
				// Auto-ack is off, so deliveries stay unacknowledged until a consumer acks them.
				// The consumer tag is the queue name + "_supply", which closeConnection cancels.
				widgetConnection.getChannel().basicConsume(this.widgetQueueName, false, this.widgetQueueName + "_supply", dispatcher);
			} catch(Exception ex) {
				ErrorHandler.handleException(ex);
				if(widgetConnection != null) {
					widgetConnection.closeChannel();
					widgetConnection.disconnect();
				}
			}
		}
	}

	private void initThinAgentDataConsumer() throws Exception {
		if(StringUtils.isNullOrEmpty(this.dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialize ThinAgent sync data consumers");
		}
		// Reads the queue name from outQueue, so initThinAgentMasterQueue must have run first.
		this.thinAgentDataQueueName = this.outQueue.getMasterQueueName();
		if (thinConnection == null) {
			thinConnection = new AmqConnection();
			if(!thinConnection.isConnected()) {
				thinConnection.connect(this.config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
			}
		}
		if(!thinConnection.isChannelOpen()) {
			thinConnection.openChannel();
		}
		thinConsumer = new AmqDeviceDataConsumer(thinConnection.getChannel(), agentId, this.dealerNo, "Number1");

		// The consumer tag is agentId; the close methods cancel by this same tag.
		thinConnection.getChannel().basicConsume(this.thinAgentDataQueueName, false, agentId, thinConsumer);
		LogManager.logger.getLog().info("Rabbit MQ ThinAgent sync data consumer initialized");
		LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling started");
		thinAgentInitialized = true;
	}

	private boolean initThinAgentMasterQueue() throws Exception {
		// exit marks a connection opened by this call that must be closed again if setup does not
		// complete; the success path resets it.
		boolean exit = false;
		boolean result = false;

		if(StringUtils.isNullOrEmpty(this.dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialize ThinAgent Master Exchange and Data Queue");
		}
		// Connect and channel errors are only logged here; the state check below decides the
		// outcome. For example, if connect works but openChannel throws, exit is true and the
		// channel is closed, so the method returns false and the connection is closed again.
		try {
			if (!outQueue.isConnected()) {
				outQueue.connect(this.config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
				exit = true;
			}
			if (!outQueue.isChannelOpen()) {
				outQueue.openChannel();
			}
		} catch(Exception ex) {
			LogHandler.getHandler(LogManager.logger).logThinAgent.warning("Unable to Connect to RabbitMQ Server: " + this.outQueue.getConfig().getHostName());
			LogManager.logger.getLog().warning("Unable to Connect to RabbitMQ Server: " + this.outQueue.getConfig().getHostName());
			LogManager.logger.getLog().warning("Failed to initialize ThinAgent Master Exchange and Data Queue");
		}

		// Runs only with a live connection and an open channel. Exceptions from exchange or queue
		// setup are not caught and propagate to the caller.
		if(this.outQueue.isConnected() && this.outQueue.isChannelOpen()) {
			//Declare Agents "master" exchanges here for master - slave agents
			outQueue.setupMasterExchange();
			LogManager.logger.getLog().info("ThinAgent Master Exchange: " + outQueue.getExchangeName() + " successfully initialized");
			outQueue.setupMasterThinAgentAmq();
			LogManager.logger.getLog().info("ThinAgent Master Queue: " + outQueue.getMasterQueueName() + " successfully initialized");
			this.outQueue.startMessageQueue();
			exit = false;
			result = true;
		}

		// Errors while closing are ignored so the false result still reaches the caller.
		try {
			if(exit) {
				outQueue.closeChannel();
				outQueue.disconnect();
			}
		} catch(Exception ex) {
		}

		return result;
	}

	private void initRPCConsumer() throws Exception {
		if(StringUtils.isNullOrEmpty(this.dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ RPC Consumers");
		}
		rpcQueueName = dealerNo + "_" + agentId + rpcSuffix;
		if (rpcConnection == null) {
			rpcConnection = new AmqConnection();
			if(!rpcConnection.isConnected()) {
				rpcConnection.connect(this.config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
			}
		}
		if(!rpcConnection.isChannelOpen()) {
			rpcConnection.openChannel();
		}

		// The consumer tag is the queue name. The RPC consumer is given the client's contactNo
		// from the contact handler.
		rpcConnection.getChannel().basicConsume(rpcQueueName, false, rpcQueueName, new AmqRPCConsumer(rpcConnection.getChannel(), agentId, AgentManager.getInstance().getContactHandler(agentId).getClient().contactNo));
	}

	private void initTicketConsumer() throws Exception {
		if(StringUtils.isNullOrEmpty(this.dealerNo)) {
			throw new Exception("DealerNo not set. Unable to initialze Rabbit MQ Ticket Consumer");
		}
		// Runs on the widget connection, creating it if widget setup did not; the consumer tag is
		// the queue name.
		this.ticketQueueName = this.dealerNo + "_" + this.agentId + ticketSuffix;
		if(widgetConnection == null) {
			widgetConnection = new AmqConnection();
			if(!widgetConnection.isConnected()) {
				widgetConnection.connect(config, agentId, "Agent", dealerNo, RuntimeUtils.getInstance().getPackage("agent.service").implementationVersion + " Build: " + RuntimeUtils.getInstance().getPackage("agent.service").specificationVendor);
			}
		}
		if(!widgetConnection.isChannelOpen()) {
			widgetConnection.openChannel();
		}
		widgetConnection.getChannel().basicConsume(this.ticketQueueName, false, this.ticketQueueName, new AmqTicketConsumer(widgetConnection.getChannel(), agentId, this.dealerNo));
	}

	///////////////////////////////////////////////////////////
	// Close Connection
	///////////////////////////////////////////////////////////

	public void closeConnection() throws Exception {
		if (this.outQueue != null) {
			this.outQueue.stopMessageQueue();
			this.outQueue.closeChannel();
			this.outQueue.disconnect();
		}
		if (this.widgetConnection != null) {
			if(!StringUtils.isNullOrEmpty(this.widgetQueueName)) {
				this.widgetConnection.channelCancel(this.widgetQueueName + "_supply");
			}
			if(!StringUtils.isNullOrEmpty(this.ticketQueueName)) {
				this.widgetConnection.channelCancel(this.ticketQueueName);
			}
			widgetConnection.closeChannel();
			widgetConnection.disconnect();
			widgetConnection = null;
		}
		if (this.rpcConnection != null) {
			if(!StringUtils.isNullOrEmpty(this.rpcQueueName)) {
				this.rpcConnection.channelCancel(this.rpcQueueName);
			}
			rpcConnection.closeChannel();
			rpcConnection.disconnect();
			rpcConnection = null;
		}
		if (this.thinConnection != null) {
			if(!StringUtils.isNullOrEmpty(this.thinAgentDataQueueName)) {
				this.thinConnection.channelCancel(this.agentId);
			}
			thinConnection.closeChannel();
			thinConnection.disconnect();
			thinConnection = null;
			thinAgentInitialized = false;
			LogHandler.getHandler(LogManager.logger).logThinAgent.info("ThinAgent InQueue handling stopped");
		}
	}

	///////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////

	public boolean isConnected() {
		// True if any one of the widget, RPC or thin connections is up; outQueue's own connection
		// is not counted.
		boolean result = false;
		if(this.widgetConnection != null) {
			result |= this.widgetConnection.isConnected();
		}
		if(this.rpcConnection != null) {
			result |= this.rpcConnection.isConnected();
		}
		if(this.thinConnection != null) {
			result |= this.thinConnection.isConnected();
		}
		return result;
	}

	public void sendSyncData(ThinAgentSyncData syncData, String targetAgentId) throws Exception {
		// This agent is stamped as both master and sender, so the receiver can tell where the
		// message came from.
		syncData.masterAgentId = this.agentId;
		syncData.targetAgentId = targetAgentId;
		syncData.agentId = this.agentId; 
		syncData.dealerNo = this.dealerNo;
		outQueue.sendMessage(syncData);
	}

	/**
	 * Returns 0 when the lookup throws, 1 when the target's slave queue has no consumers, and 2
	 * when it has at least one.
	 */
	public int hasConsumer(String targetAgentId) throws Exception {
		try {
			AMQP.Queue.DeclareOk ok = this.outQueue.queueExists(this.outQueue.getSlaveQueueName(targetAgentId));
			if(ok.getConsumerCount() <= 0) {
				return 1;
			} else {
				return 2;
			}
		} catch(Exception ex) {
			return 0;
		}
	}

	public AmqDeliveryResult<ThinAgentSyncData> sendRPCData(ThinAgentSyncData syncData, String targetAgentId) throws Exception {
		syncData.masterAgentId = this.agentId;
		syncData.targetAgentId = targetAgentId;
		syncData.agentId = this.agentId; 
		syncData.dealerNo = this.dealerNo;

		// A random id per request lets the shared consumer route the matching reply to this call's
		// future.
		String correlationId = UUID.randomUUID().toString();

		CompletableFuture<AmqDeliveryResult<ThinAgentSyncData>> response = new CompletableFuture<>();

		// Sends only when the target's slave queue has a live consumer; otherwise it throws at
		// once instead of waiting for a reply.
		if(hasConsumer(targetAgentId) == 2) {
			DeliverCallback deliveryCallback = (consumerTag, delivery) -> {
				// Deliveries that carry another request's correlation id are ignored by this
				// callback.
				if (delivery.getProperties().getCorrelationId().equals(correlationId)) {
					response.complete(resultFromDelivery(delivery));
				}
			};

			thinConsumer.addCorrelationCallback(correlationId, deliveryCallback);
			outQueue.sendDirectMessage(syncData, correlationId);
			// Blocks the caller for up to ten minutes; CompletableFuture.get throws
			// TimeoutException if no matching reply arrives in time.
			return response.get(10, TimeUnit.MINUTES);
		} else {
			throw new Exception("ThinAgent not ready");
		}
	}

	/**
	 * If the XML cannot be mapped, the error goes to ErrorHandler and the result still carries the
	 * envelope and properties, with messageData left null.
	 */
	private AmqDeliveryResult<ThinAgentSyncData> resultFromDelivery(Delivery delivery) {
		AmqDeliveryResult<ThinAgentSyncData> res = new AmqDeliveryResult<ThinAgentSyncData>();
		res.envelope = delivery.getEnvelope();
		res.properties = delivery.getProperties();
		try {
			res.messageData = XMLMapper.fromXML(delivery.getBody(), ThinAgentSyncData.class);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		return res;
	}

	public static synchronized boolean isThinAgentInitialized() {
		return thinAgentInitialized;
	}

}

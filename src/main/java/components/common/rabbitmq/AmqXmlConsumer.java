/*
 * Base class for RabbitMQ consumers of XML message bodies. A delivery whose correlation id has a
 * registered callback goes to that callback once. Any other body is parsed by XMLMapper into the
 * class named as T by the direct subclass and passed to the abstract handleDelivery. The outcome
 * decides the acknowledgement: true acks the one message, while false or any exception rejects it.
 */
package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.Envelope;

import components.base.error.ErrorHandler;
import components.base.mapper.XMLMapper;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Replies with a registered correlation id go to its callback, other bodies are parsed (XML) into T for handleDelivery; ack on true, else reject (requeued when the thread was interrupted). */
public abstract class AmqXmlConsumer<T> extends DefaultConsumer {

	protected String agentId;
	protected String dealerNo;
	private final Class<T> type;
	private final Map<String, DeliverCallback> callbacks = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public AmqXmlConsumer(Channel channel, String agentId, String dealerNo) throws Exception {
		super(channel);
		this.agentId = agentId;
		this.dealerNo = dealerNo;
		// Reads T from the direct superclass declaration, for example RemoteCommand for
		// AmqMultiXmlDispatcher. A class whose direct superclass is not a parameterized
		// AmqXmlConsumer makes this cast throw ClassCastException.
		this.type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public abstract boolean handleDelivery(Envelope envelope, AMQP.BasicProperties properties, T data);

	/** The callback gets the one reply carrying that correlation id. */
	public void addCorrelationCallback(String correlationId, DeliverCallback callback) {
		// A later registration with the same id replaces the earlier callback.
		callbacks.put(correlationId, callback);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		boolean ok = false;
		try {
			// remove makes each callback run once. The null check is needed because
			// ConcurrentHashMap rejects null keys.
			DeliverCallback callback = properties.getCorrelationId() == null ? null : callbacks.remove(properties.getCorrelationId());
			if (callback != null) {
				callback.handle(consumerTag, new Delivery(envelope, properties, body));
				ok = true;
			} else {
				// A body that does not parse throws here, leaves ok false and so leads to a
				// reject.
				ok = handleDelivery(envelope, properties, XMLMapper.fromXML(body, type));
			}
		} catch (Exception e) {
			ErrorHandler.handleException(e);
		}
		if (ok) {
			getChannel().basicAck(envelope.getDeliveryTag(), false);
		} else {
			// The message is requeued only when the thread is interrupted; otherwise the broker
			// gets a reject without requeue.
			getChannel().basicReject(envelope.getDeliveryTag(), Thread.currentThread().isInterrupted());
		}
	}
}

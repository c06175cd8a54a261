package components.common.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

/** A received message: envelope, properties and the parsed body (null when parsing failed). */
public class AmqDeliveryResult<T> {

	public Envelope envelope;
	public AMQP.BasicProperties properties;
	public T messageData;

	public AmqDeliveryResult() {
	}
}

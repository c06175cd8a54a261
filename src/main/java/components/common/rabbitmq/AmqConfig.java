/*
 * RabbitMQ connection settings, stored as XML through ConfigBase; defaults point at a broker on
 * localhost using the standard AMQP port.
 */
package components.common.rabbitmq;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** RabbitMQ connection settings, config/AmqConfig.xml. */
@XmlAccessorType(XmlAccessType.FIELD)
public class AmqConfig extends ConfigBase {

	public String hostName = "localhost";
	public int port = 5672;
	public String userName = "guest";
	public String password = "guest";
	public String virtualHost = "/";

	/**
	 * Raising this number makes ConfigBase.update save the stored file again.
	 */
	@Override
	protected int currentVersion() {
		return 1;
	}

	public String getHostName() {
		return hostName;
	}
}

/*
 * Builds an agent's notifications and hands them to the outgoing queue.
 */
package components.agent.interfaces;

import components.common.templates.FieldRenderer;
import components.common.tplRenderer.RenderType;
import components.core.device.NetworkDevice;
import components.core.device.Toner;

public interface INotificationHandler {
	/**
	 * force reports low trays again even if they were already reported.
	 */
	void buildTrayLevelNotifications(boolean force) throws Exception;
	/**
	 * email is the direct recipient, used instead of a recipient group.
	 */
	void sendMibWalk(String fileName, String email, String subject) throws Exception;
	/** The renderer is also an IORenderer. */
	FieldRenderer loadRendererTemplate(String defFile, String name, RenderType type) throws Exception;
	void buildSupplyOrderNotification(NetworkDevice device, Toner toner) throws Exception;
	void buildSupplyChangeNotification(NetworkDevice device, Toner toner) throws Exception;
}

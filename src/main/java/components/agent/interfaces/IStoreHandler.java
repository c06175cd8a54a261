/*
 * Persistence of an agent's devices, readings and notifications. Notifications are split by their
 * sent flag into queued and sent lists.
 */
package components.agent.interfaces;

import components.common.notifications.NotificationBase;
import components.core.device.NetworkDevice;
import components.core.device.list.DeviceList;
import components.core.notifications.AgentNotificationBase;

import java.util.List;

public interface IStoreHandler {
	IStore getStore();
	List<AgentNotificationBase> getSendNotifications() throws Exception;
	List<AgentNotificationBase> getQueuedNotifications() throws Exception;
	void persistNotification(NotificationBase n) throws Exception;
	/**
	 * QueueManager.clean calls this once a notification has been sent.
	 */
	void deleteNotification(String notificationId) throws Exception;
	void persistDevice(NetworkDevice device) throws Exception;
	/** Also a counters row and a tonerlevels row per toner. */
	void persistDeviceFull(NetworkDevice device) throws Exception;
	void persistDevicesFull(DeviceList devices) throws Exception;
	/**
	 * Returns the devices stored under the given agent id.
	 */
	List<NetworkDevice> loadDevices(String agentId) throws Exception;
	void removeDevice(String deviceId) throws Exception;
}

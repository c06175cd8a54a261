/*
 * Persists an agent's devices, counter and toner readings, and notifications in the H2 store.
 * Devices and notifications are saved as XML text in one column and read back through XMLMapper.
 * Writes use MERGE with a KEY, so saving the same key again replaces the row instead of failing.
 * The H2Store is created on first use from the agent's configured database path.
 */
package components.agent.handler;

import components.agent.interfaces.IStore;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.mapper.XMLMapper;
import components.common.notifications.NotificationBase;
import components.core.device.NetworkDevice;
import components.core.device.PrintDevice;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.notifications.AgentNotificationBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StoreHandler implements IStoreHandler {
	private final String agentId;
	/**
	 * Created lazily by getStore and shared by all threads; each thread gets its own connection
	 * inside it.
	 */
	private H2Store store;

	public StoreHandler(String agentId) {
		this.agentId = agentId;
	}

	public synchronized IStore getStore() {
		if (store == null)
			store = new H2Store(AgentManager.getInstance().getConfigHandler(agentId).getSystemConfig().getDbPath());
		return store;
	}

	/**
	 * Closes only the calling thread's connection. The H2Store itself stays and opens a new
	 * connection on its next use.
	 */
	synchronized void closeConnection() {
		if (store != null)
			store.close();
	}

	private static String xml(Object o) throws Exception {
		return new String(XMLMapper.toXML(o), StandardCharsets.UTF_8);
	}

	/**
	 * Expects the XML text in the first column of each row; query has already turned CLOB values
	 * into Strings.
	 */
	private <T> List<T> read(Class<T> type, String sql, Object... params) throws Exception {
		List<T> list = new ArrayList<>();
		for (Object[] row : getStore().query(sql, params))
			list.add(XMLMapper.fromXML(((String) row[0]).getBytes(StandardCharsets.UTF_8), type));
		return list;
	}

	public void persistDevice(NetworkDevice device) throws Exception {
		// The values follow the table's column order: deviceId, agentId, then the device XML.
		getStore().execUpdate("MERGE INTO devices KEY(deviceId) VALUES(?, ?, ?)", device.deviceId, agentId, xml(device));
	}

	/** A reading already stored (same device and date) is not stored twice. */
	public void persistDeviceFull(NetworkDevice device) throws Exception {
		persistDevice(device);
		PrintDevice p = device.printDevice;
		if (p == null)
			return;
		// No counter reading is stored without a check date; the same rule applies to each toner
		// below.
		if (p.counterCheckDate != null)
			getStore().execUpdate("MERGE INTO counters KEY(deviceId, counterCheckDate) VALUES(?, ?, ?)", device.deviceId,
					p.counterCheckDate, p.totalCounter);
		if (p.toners != null)
			for (Toner t : p.toners)
				if (t.levelCheckDate != null)
					getStore().execUpdate("MERGE INTO tonerlevels KEY(deviceId, tonerId, tonerLevelCheckDate) VALUES(?, ?, ?, ?)",
							device.deviceId, t.tonerId, t.levelCheckDate, t.level);
	}

	public void persistDevicesFull(DeviceList devices) throws Exception {
		for (NetworkDevice device : devices)
			persistDeviceFull(device);
	}

	/**
	 * Uses the agentId parameter, not this handler's field, so it can load another agent's
	 * devices.
	 */
	public List<NetworkDevice> loadDevices(String agentId) throws Exception {
		return read(NetworkDevice.class, "SELECT device FROM devices WHERE agentId = ?", agentId);
	}

	public void removeDevice(String deviceId) throws Exception {
		getStore().execUpdate("DELETE FROM devices WHERE deviceId = ?", deviceId);
	}

	public void persistNotification(NotificationBase n) throws Exception {
		// isSend and sentDate are stored as columns beside the XML so the queries below can filter
		// without parsing it.
		getStore().execUpdate("MERGE INTO notifications KEY(notificationId) VALUES(?, ?, ?, ?)", n.notificationId, n.isSend,
				n.sentDate, xml(n));
	}

	public List<AgentNotificationBase> getQueuedNotifications() throws Exception {
		return read(AgentNotificationBase.class, "SELECT notification FROM notifications WHERE isSend = FALSE");
	}

	public List<AgentNotificationBase> getSendNotifications() throws Exception {
		return read(AgentNotificationBase.class, "SELECT notification FROM notifications WHERE isSend = TRUE");
	}

	public void deleteNotification(String notificationId) throws Exception {
		getStore().execUpdate("DELETE FROM notifications WHERE notificationId = ?", notificationId);
	}
}

/*
 * Device operations of one agent: lookup, fetching and saving device data, supply orders and
 * changes, edits, deletes, imports and thin agent devices. LicenseHandler and NotificationHandler
 * iterate getPrintDevices and change fields of the returned devices directly. NotificationHandler
 * then saves the changed devices through the store handler.
 */
package components.agent.interfaces;

import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.list.DeviceList;
import components.core.netscan.ScanResult;

import java.io.InputStream;

public interface IDeviceHandler {
	NetworkDevice getDeviceById(String deviceId);
	DeviceList getPrintDevices();
	DeviceList getManagedDevices();
	DeviceList getUnmanagedDevices();
	void fetchDeviceData(NetworkDevice device, String reason) throws Exception;
	void persistFetchedDeviceData(NetworkDevice device, boolean... flags) throws Exception;
	void buildTonerOrder(NetworkDevice device, Toner toner, boolean manual, boolean auto, String userLogin) throws Exception;
	void buildTonerChange(NetworkDevice device, Toner toner, boolean manual, String userLogin) throws Exception;
	void reasignParts() throws Exception;
	NetworkDevice updateDeviceBean(NetworkDevice device, String userLogin) throws Exception;
	void deleteDevice(NetworkDevice device, String userLogin) throws Exception;
	ScanResult importDeviceList(InputStream in, String fileName, String userLogin) throws Exception;
	ScanResult addThinAgentDevice(String ip, boolean force, String thinAgentId) throws Exception;
	/** Adds the device and fills device.deviceId. */
	void addDevice(NetworkDevice device) throws Exception;
	/** Adds or replaces (by deviceId) a thin agent's device; persists it in full. */
	void storeThinAgentDevice(NetworkDevice device) throws Exception;
}

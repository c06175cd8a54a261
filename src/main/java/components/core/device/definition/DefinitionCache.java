package components.core.device.definition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import components.core.device.NetworkDevice;

/** Per device the static values read once (manufacturer, model, serial) so routine reads skip them. */
public class DefinitionCache {
	private static final Map<String, DefinitionCache> instances = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();

	public static DefinitionCache getInstance(String agentId) {
		return instances.computeIfAbsent(agentId, k -> new DefinitionCache());
	}

	/** The cached values of the device, null when none. */
	public Map<String, String> get(NetworkDevice device) {
		return values.get(device.deviceId);
	}

	public void put(NetworkDevice device, Map<String, String> staticValues) {
		values.put(device.deviceId, staticValues);
	}

	public void clearUpdateCache(NetworkDevice device) {
		values.remove(device.deviceId);
	}
}

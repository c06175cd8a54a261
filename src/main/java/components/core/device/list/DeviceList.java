package components.core.device.list;

import components.common.backend.login.UserLogin;
import components.core.device.NetworkDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** A list of devices with the grid operations of the REST calls. */
public class DeviceList extends ArrayList<NetworkDevice> {
	public DeviceList() {
	}

	public DeviceList(Collection<NetworkDevice> devices) {
		super(devices);
	}

	/** There are no per-user restrictions: all devices. */
	public DeviceList getByUser(UserLogin login) {
		return new DeviceList(this);
	}

	/** Keeps the devices whose field `property` contains `value` (case-insensitive), for every filter. */
	public DeviceList getFiltered(List<Map<String, Object>> filters) {
		DeviceList res = new DeviceList();
		next: for (NetworkDevice d : this) {
			for (Map<String, Object> f : filters) {
				Object v = field(d, String.valueOf(f.get("property")));
				if (v == null || !v.toString().toLowerCase().contains(String.valueOf(f.get("value")).toLowerCase()))
					continue next;
			}
			res.add(d);
		}
		return res;
	}

	/** Sorts in place by each {property, direction} (ASC or DESC), the first sort ranking highest. */
	public void sortBy(List<Map<String, Object>> sorts) {
		Comparator<NetworkDevice> cmp = (a, b) -> 0;
		for (Map<String, Object> s : sorts) {
			String p = String.valueOf(s.get("property"));
			Comparator<NetworkDevice> c = Comparator.comparing(d -> field(d, p), Comparator.nullsFirst(DeviceList::compare));
			cmp = cmp.thenComparing("DESC".equalsIgnoreCase(String.valueOf(s.get("direction"))) ? c.reversed() : c);
		}
		sort(cmp);
	}

	/** The widget consumers are needed as soon as there are managed devices. */
	public boolean isServiceWidgetUsed() {
		return !isEmpty();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
				: a.toString().compareToIgnoreCase(b.toString());
	}

	private static Object field(NetworkDevice d, String name) {
		try {
			return NetworkDevice.class.getField(name).get(d);
		} catch (Exception e) {
			return null;
		}
	}
}

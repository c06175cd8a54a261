package components.core.device;

/** The group columns of a device in the export. */
public class DeviceGroup {
	public String groupName;
	public String location;
}

package components.core.device;

/** What a fetch of device data reads. */
public class UpdateOptions {
	public boolean system;
	public boolean counters;
	public boolean toners;
	public boolean tonerLevels;
	public boolean trays;
}

package components.core.device;

/** A paper input tray (Printer-MIB prtInput). */
public class Tray {
	public String trayId;
	public String description;
	public int currentLevel;
	public int maxCapacity;
	public boolean lowNotified;
}

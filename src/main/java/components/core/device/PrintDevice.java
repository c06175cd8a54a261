package components.core.device;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** The print data of a device: supplies, trays, page counter and contract. */
@XmlAccessorType(XmlAccessType.FIELD)
public class PrintDevice {
	public TonerList toners = new TonerList();
	public List<Tray> trays = new ArrayList<>();
	public long totalCounter;
	public Timestamp counterCheckDate;
	public Contract contract;
}

package components.core.device;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/** A supply (Printer-MIB prtMarkerSupplies entry) with its level in percent and its order state. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Toner {
	public String tonerId;
	public int tonerIndex;
	public String tonerDescription;
	public String partNumber;
	public int level;
	public int maxCapacity;
	public Timestamp levelCheckDate;
	public boolean isTonerOrdered;
	public boolean isOrderCanceled;
	public Timestamp orderDate;
	public Timestamp changeDate;
	public boolean levelInconsistent;

	/** reset: forget the order (ResetSupplyOrder); otherwise mark it canceled (CancelSupplyOrder). */
	public void clearLastOrder(boolean reset) {
		if (reset) {
			isTonerOrdered = false;
			orderDate = null;
		}
		isOrderCanceled = !reset && isTonerOrdered;
	}

	public void clearLastChange() {
		changeDate = null;
	}

	/**
	 * Takes a newly read level. A rise of more than maxIncrease points is marked inconsistent and
	 * kept out unless accept is set or checkPlausi is off.
	 */
	public void applyLevel(int newLevel, boolean accept, boolean checkPlausi, int maxIncrease) {
		if (checkPlausi && !accept && levelCheckDate != null && level >= 0 && newLevel - level > maxIncrease) {
			levelInconsistent = true;
			return;
		}
		level = newLevel;
		levelInconsistent = false;
		levelCheckDate = new Timestamp(System.currentTimeMillis());
	}
}

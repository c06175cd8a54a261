package components.core.device;

import java.util.ArrayList;

/** The supplies of a printer. */
public class TonerList extends ArrayList<Toner> {
	public Toner getById(String tonerId) {
		for (Toner t : this)
			if (t.tonerId.equals(tonerId))
				return t;
		return null;
	}
}

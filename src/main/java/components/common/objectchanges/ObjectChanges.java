package components.common.objectchanges;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** Changes recorded on named objects (configs), in time order. */
public class ObjectChanges {

	public static class Change {
		public String objectName;
		public Timestamp recordTimestamp;
		public boolean stored;
	}

	private final List<Change> items = new ArrayList<>();

	public synchronized void add(String objectName) {
		add(objectName, new Timestamp(System.currentTimeMillis()), false);
	}

	public synchronized void add(String objectName, Timestamp recordTimestamp, boolean stored) {
		Change c = new Change();
		c.objectName = objectName;
		c.recordTimestamp = recordTimestamp;
		c.stored = stored;
		items.add(c);
	}

	/** True when the object has a change after since (any change when since is null). */
	public synchronized boolean isChanged(String objectName, Timestamp since) {
		return items.stream().anyMatch(c -> c.objectName.equals(objectName) && (since == null || c.recordTimestamp.after(since)));
	}

	/** The changes not yet stored. */
	public synchronized List<Change> getUnstored() {
		List<Change> res = new ArrayList<>();
		for (Change c : items) {
			if (!c.stored) {
				res.add(c);
			}
		}
		return res;
	}

	/** Drops the changes recorded up to until, keeping those of the last keepHours hours. */
	public synchronized void removeByTimestamp(Timestamp until, int keepHours) {
		long limit = Math.min(until.getTime(), System.currentTimeMillis() - keepHours * 3600000L);
		items.removeIf(c -> c.recordTimestamp.getTime() <= limit);
	}
}

package components.core.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/** Synchronized, because servlet threads add while runRemoteCommands drains it. */
public class RemoteCommandList extends ArrayList<RemoteCommand> {
	@Override
	public synchronized boolean add(RemoteCommand c) {
		return super.add(c);
	}

	@Override
	public synchronized boolean remove(Object c) {
		return super.remove(c);
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	/** A copy sorted by priority, oldest first within one priority. */
	public synchronized Collection<RemoteCommand> sortByPrio() {
		List<RemoteCommand> l = new ArrayList<>(this);
		l.sort(Comparator.comparingInt((RemoteCommand c) -> c.prio).thenComparing(c -> c.recordTimestamp,
				Comparator.nullsFirst(Comparator.naturalOrder())));
		return l;
	}
}

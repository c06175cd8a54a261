package components.base.mapper;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** JAXB cannot build java.sql.Timestamp itself: it is written as epoch milliseconds. */
public class TimestampAdapter extends XmlAdapter<Long, Timestamp> {
	@Override
	public Long marshal(Timestamp t) {
		return t == null ? null : t.getTime();
	}

	@Override
	public Timestamp unmarshal(Long l) {
		return l == null ? null : new Timestamp(l);
	}
}

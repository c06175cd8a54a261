/*
 * JAXB adapter that writes a Date as yyyy-MM-dd in the default time zone and reads it back at
 * midnight of that day.
 */
package components.base.mapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** A date as date-only text (yyyy-MM-dd). */
public class DateAdapter extends XmlAdapter<String, Date> {
	@Override
	public String marshal(Date d) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	@Override
	public Date unmarshal(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(s);
	}
}

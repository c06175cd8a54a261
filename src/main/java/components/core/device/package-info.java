/**
 * Timestamp properties of the classes in this package are bound to XML through TimestampAdapter.
 */
@XmlJavaTypeAdapter(value = TimestampAdapter.class, type = Timestamp.class)
package components.core.device;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

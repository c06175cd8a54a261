/*
 * Turns byte arrays of XML into objects and back with JAXB. A JAXBContext is built once per class
 * and cached, and each call creates its own marshaller or unmarshaller from it. The root element
 * is handled explicitly in both directions: reading passes the expected type, and writing wraps
 * the object in a JAXBElement.
 */
package components.base.mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/** JAXB mapping; the root element is the simple class name, so no @XmlRootElement is needed. */
public class XMLMapper {
	/**
	 * ConcurrentHashMap lets several threads read the cache; building a context is costly, so each
	 * class is built only when it is missing.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	private static JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext c = contexts.get(type);
		if (c == null) {
			c = JAXBContext.newInstance(type);
			contexts.put(type, c);
		}
		return c;
	}

	public static <T> T fromXML(byte[] xml, Class<T> type) throws Exception {
		// Passing the type lets JAXB accept any root element name and bind the content to type.
		return context(type).createUnmarshaller().unmarshal(new StreamSource(new ByteArrayInputStream(xml)), type).getValue();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static byte[] toXML(Object o) throws Exception {
		Marshaller m = context(o.getClass()).createMarshaller();
		// Indented output, so stored config files stay readable.
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For an AmqConfig object, for example, this writes the root element <AmqConfig> with no
		// namespace.
		m.marshal(new JAXBElement(new QName(o.getClass().getSimpleName()), o.getClass(), o), out);
		return out.toByteArray();
	}
}

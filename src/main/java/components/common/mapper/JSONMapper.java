/*
 * Holds one Jackson ObjectMapper for all JSON reading and writing. Only fields are serialized,
 * whatever their modifiers, so getters, setters and is-methods do not add or hide properties.
 * Unknown JSON properties are skipped on read, and objects without fields are written as {}
 * instead of failing.
 */
package components.common.mapper;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** Jackson mapping on fields only (getters and setters ignored); dates as timestamps. */
public class JSONMapper {
	/**
	 * ObjectMapper is thread-safe once configured, so one static instance serves all callers.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public static String toJSON(Object o) throws Exception {
		return mapper.writeValueAsString(o);
	}

	public static <T> T fromJSON(String json, Class<T> type) throws Exception {
		return mapper.readValue(json, type);
	}

	/** type with its parameter elementType, e.g. JSONResult of NetworkDevice. */
	public static <T> T fromJSON(String json, Class<T> type, Class<?> elementType) throws Exception {
		// Without the element type, Jackson would fill a generic list field such as
		// JSONResult.data with maps instead of typed objects.
		return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(type, elementType));
	}
}

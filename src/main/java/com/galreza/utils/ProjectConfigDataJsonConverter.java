/*
 * Converts a map of GalreZaPropertyKey to string values into pretty-printed JSON and back, using
 * one Jackson ObjectMapper held by the component. Either direction logs a parse or write failure
 * and rethrows it unchecked.
 */
package com.galreza.utils;

import com.galreza.configuration.GalreZaPropertyKey;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;
import com.fasterxml.jackson.databind.ser.std.MapSerializer;
import com.google.common.base.Throwables;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProjectConfigDataJsonConverter {
	protected final Logger log = LoggerFactory.getLogger(getClass().getName());

	@JsonSerialize(contentUsing = MapSerializer.class)
	@JsonDeserialize(contentUsing = MapDeserializer.class)
	private Map<GalreZaPropertyKey, String> propertyValueMap;

	/**
	 * Shared by both methods. Once configured, an ObjectMapper can be used from several threads,
	 * so one instance serves every call.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Map keys become JSON field names, so Jackson must be able to turn each key into a string and
	 * back again for the round trip to work.
	 */
	public String propertyValueMapToString(Map<GalreZaPropertyKey, String> propertyValueMap) {
		try {
			propertyValueMap = new HashMap<GalreZaPropertyKey, String>(propertyValueMap);
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(propertyValueMap);
		} catch (Exception e) {
			log.error("Unable to map properties to json string due to error: " + e.getLocalizedMessage(), e);
			// Throwables.propagate rethrows a RuntimeException unchanged and wraps a checked
			// exception in a RuntimeException, so callers only need to handle unchecked failures.
			throw Throwables.propagate(e);
		}

	}

	public Map<GalreZaPropertyKey, String> propertyValueMapFromString(String propertyValues) {
		try {
			// The anonymous subclass keeps the full generic type at runtime. Without it Jackson
			// would build the keys as plain String instead of GalreZaPropertyKey.
			TypeReference<Map<GalreZaPropertyKey, String>> typeRef = new TypeReference<Map<GalreZaPropertyKey, String>>() {
			};
			return mapper.readValue(propertyValues, typeRef);
		} catch (Exception e) {
			log.error("Unable to map properties from json string due to error: " + e.getLocalizedMessage(), e);
			throw Throwables.propagate(e);
		}
	}
}

package com.alvotec.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON text as Java values (Jackson): objects become Maps, arrays Lists.
 */
public class JsonParser {
	/** An array as its List; a single value as a List holding it. */
	public static List parse(String text) throws HgException {
		Object value;
		try {
			value = new ObjectMapper().readValue(text, Object.class);
		} catch (Exception e) {
			throw new HgException(e);
		}
		if (value instanceof List) return (List) value;
		List list = new ArrayList();
		list.add(value);
		return list;
	}
}

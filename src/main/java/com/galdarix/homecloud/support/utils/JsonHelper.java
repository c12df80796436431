package com.galdarix.homecloud.support.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

	/**
	 * One ObjectMapper shared by the whole app. Unknown properties are ignored from the start,
	 * since the entities hold only the fields the app reads.
	 */
	public static class Mapper {

		/**
		 * An ObjectMapper can be shared across threads once it is configured, as long as nothing
		 * reconfigures this instance later.
		 */
		private static final ObjectMapper INSTANCE = new ObjectMapper().configure(
				DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		public static ObjectMapper getInstance() {
			return INSTANCE;
		}
	}
}

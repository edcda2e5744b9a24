/*
 * Stand-in for the push service's (GCM's) server message: the data a Sender hands to a device.
 */
package com.google.android.gcm.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Message {

	private final Map<String, String> data;

	private Message(Builder builder) {
		data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.data));
	}

	public Map<String, String> getData() {
		return data;
	}

	/**
	 * Only data here; the library's builder also sets collapseKey and timeToLive.
	 */
	public static final class Builder {
		private final Map<String, String> data = new LinkedHashMap<String, String>();

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public Message build() {
			return new Message(this);
		}
	}
}

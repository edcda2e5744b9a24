/*
 * Stand-in for the push service (GCM) and its server-side Sender: send hands the message to the
 * device registered under the id (GCMRegistrar's table) and keeps what it accepted for each id,
 * so that the queue of a device outside this process can be read.
 */
package com.google.android.gcm.server;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Sender {

	private static final Map<String, List<Message>> sAccepted = new ConcurrentHashMap<String, List<Message>>();
	private static final AtomicLong sNextId = new AtomicLong(1);

	public Sender(String key) {
	}

	/**
	 * The key and retries are ignored and nothing goes over the network, whereas the library's
	 * Sender posts to the GCM server and retries with backoff.
	 */
	public Result send(Message message, String registrationId, int retries) throws IOException {
		if (!GCMRegistrar.isRegistered(registrationId)) {
			return new Result(null, null, "NotRegistered");
		}
		accepted(registrationId).add(message);
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> e : message.getData().entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		GCMRegistrar.deliver(registrationId, intent);
		return new Result("0:" + sNextId.getAndIncrement(), null, null);
	}

	/** The messages accepted so far for a registration id, oldest first. */
	public static synchronized List<Message> accepted(String registrationId) {
		List<Message> queue = sAccepted.get(registrationId);
		if (queue == null) {
			queue = new ArrayList<Message>();
			sAccepted.put(registrationId, queue);
		}
		return queue;
	}
}

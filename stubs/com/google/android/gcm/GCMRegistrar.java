/*
 * Stand-in for the push service's (GCM's) client registrar: there is no push service here, so it
 * hands out registration ids itself and keeps, for each id, the device (application context) it
 * was given to. Sender of com.google.android.gcm.server delivers through the same table.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** Registration id to device; a device outside this process has no context. */
	private static final Map<String, Context[]> sDevices = new ConcurrentHashMap<String, Context[]>();

	private GCMRegistrar() {
	}

	/** Gives the device a new registration id and reports it to the app's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		// The id is made here and reported at once, whereas the GCM library asks the push service,
		// which answers later with an id of its own.
		String regId = "gcm-" + UUID.randomUUID();
		registerDevice(regId, context.getApplicationContext());
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", regId);
		deliver(context.getApplicationContext(), intent);
	}

	/** Enters a device under a registration id: null stands for a device outside this process. */
	public static void registerDevice(String regId, Context device) {
		sDevices.put(regId, new Context[] { device });
	}

	public static boolean isRegistered(String regId) {
		return regId != null && sDevices.containsKey(regId);
	}

	/** Starts the device's GCMIntentService with the intent, as the push service's receiver does. */
	public static void deliver(String regId, Intent intent) {
		Context[] device = sDevices.get(regId);
		if (device != null && device[0] != null) {
			deliver(device[0], intent);
		}
	}

	private static void deliver(Context device, Intent intent) {
		intent.setClassName(device, device.getPackageName() + ".GCMIntentService");
		device.startService(intent);
	}
}

/*
 * Tests call runStartedServices after anything that may start a service, idle to flush main-thread
 * posts, and waitFor to poll for results from background threads. Started services are taken from
 * Robolectric's queue one at a time. A plain service is kept in sRunning so later starts reach the
 * same instance. An IntentService is created fresh for each intent and destroyed after it.
 */
package com.bririvan.android.imclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does Android's part for the app under Robolectric: runs the services the app starts, the way
 * the system would, and waits for work that the app does on its own threads.
 */
public final class AppDriver {

	/**
	 * Keyed by class name; entries are never removed, so a plain service stays created while this
	 * class is loaded.
	 */
	private static final Map<String, Service> sRunning = new HashMap<String, Service>();

	private AppDriver() {
	}

	/** Runs every service started so far, and those they start, until none is left. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = nextStartedService()) != null) {
			try {
				runService(Class.forName(intent.getComponent().getClassName()), intent);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Idling after each run lets main-thread work posted by the service start further
			// services before the next poll.
			idle();
		}
	}

	private static Intent nextStartedService() {
		// Idles first, so services started from main-thread posts are already queued.
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@SuppressWarnings("unchecked")
	private static void runService(Class<?> cls, Intent intent) throws Exception {
		if (IntentService.class.isAssignableFrom(cls)) {
			// An IntentService handles each intent in turn, so the driver does it on this thread.
			Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
			// onHandleIntent is protected, so it is looked up on IntentService and called
			// reflectively, on the test thread rather than a worker.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			service.onDestroy();
		} else {
			Service running = sRunning.get(cls.getName());
			if (running == null) {
				running = Robolectric.buildService((Class<Service>) cls, intent).create().get();
				sRunning.put(cls.getName(), running);
			}
			// startId is always 1 and flags 0.
			running.onStartCommand(intent, 0, 1);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, long millis, Callable<Boolean> condition) {
		// Example: millis 15000 allows about 15 s of 20 ms polls. The condition is checked before
		// the deadline on each pass, so a condition that holds on the last pass still succeeds.
		long end = System.currentTimeMillis() + millis;
		try {
			while (true) {
				idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Checks that the boot broadcast starts IMClientService only when ActivityManager does not already
 * list it as running. The faked list of running services is the only thing that changes between
 * the two broadcasts.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

	/** Whether IMClientService is among the services started since the last look. */
	private static boolean serviceStarted(Application app) {
		boolean started = false;
		Intent next;
		// Drains the whole queue, so the next call sees only services started after this one.
		while ((next = shadowOf(app).getNextStartedService()) != null)
			started |= IMClientService.class.getName().equals(next.getComponent().getClassName());
		return started;
	}

	@Test
	public void bootStartsTheServiceUnlessItRuns() {
		Application app = RuntimeEnvironment.getApplication();
		// Runs and clears the services started at application creation, so they do not count as
		// started by the boot broadcast.
		AppDriver.runStartedServices();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, IMClientService.class);
		shadowOf(am).setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast to its receivers on the main looper.
		AppDriver.idle();
		assertFalse(serviceStarted(app));

		shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.idle();
		assertTrue(serviceStarted(app));
	}
}

/*
 * Starts the Splash screen with no account signed in and waits for it to start Settings. It checks
 * that Settings lists Gtalk and then Facebook, and that it shows the notification, network and
 * language boxes. A second Splash, closed with back before it moves on, must start nothing.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashWithNoAccountOnlineShowsItsImagesThenSettings() throws Exception {
		AppDriver.runStartedServices();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		final AtomicReference<Intent> next = new AtomicReference<Intent>();
		// The splash starts Settings only after a delay, so the test polls for the next started
		// activity instead of reading it once.
		AppDriver.waitFor("Settings", 15000, () -> {
			next.set(shadowOf(splash.get()).getNextStartedActivity());
			return next.get() != null;
		});
		assertEquals(Settings.class.getName(), next.get().getComponent().getClassName());
		assertNotNull(splash.get().findViewById(R.id.bgSplash).getBackground());

		// Settings is built from the intent the splash sent, as a real launch would build it.
		Settings settings = Robolectric.buildActivity(Settings.class, next.get()).setup().get();
		ListView accounts = (ListView) settings.findViewById(R.id.accountlist).findViewById(android.R.id.list);
		assertEquals(2, accounts.getAdapter().getCount());
		String[] names = new String[2];
		for (int i = 0; i < 2; i++) {
			names[i] = ((TextView) accounts.getAdapter().getView(i, null, accounts).findViewById(R.id.AccountOption)).getText().toString();
		}
		assertEquals("Gtalk", names[0]);
		assertEquals("Facebook", names[1]);
		assertNotNull(settings.findViewById(R.id.NotificationBox));
		assertNotNull(settings.findViewById(R.id.NetworkBox));
		assertNotNull(settings.findViewById(R.id.language_box));

		// Closed with back during its images, the splash opens nothing.
		ActivityController<Splash> left = Robolectric.buildActivity(Splash.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// The 3.5 s wait and the idle give any delayed start its chance to run before the check
		// that none happened.
		Thread.sleep(3500);
		AppDriver.idle();
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}
}

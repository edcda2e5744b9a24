/*
 * Opens the notification options dialog from Settings and turns display off, then sound off. It
 * checks the toggle images, that each preference is stored on its click, and that an incoming chat
 * then posts no notification. Other tests also use option and image.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

	/**
	 * Clicking a box shows a dialog fragment under the tag "dialog"; idling lets the fragment
	 * transaction commit before the lookup.
	 */
	static DialogFragment option(Settings settings, int box) {
		settings.findViewById(box).performClick();
		AppDriver.idle();
		return (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	static int image(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void turningDisplayOffStoresItAtOnceAndLeavesNoNotification() {
		// In this file Chat names the imported xmpp message type, so the test helper of the same
		// name needs its full name.
		Settings settings = com.bririvan.android.imclient.Chat.settings();
		View dialog = option(settings, R.id.NotificationBox).getView();
		View display = dialog.findViewById(R.id.NotificationButton1);
		View sound = dialog.findViewById(R.id.NotificationButton2);
		assertEquals(R.drawable.on3copytrimmed, image(display));

		display.performClick();
		assertEquals(R.drawable.off_3trimmed, image(display));
		assertFalse(PreferenceHelper.getInstance(settings).shouldDisplayNotification());
		// Sound is still on, because the two settings are stored apart.
		assertTrue(PreferenceHelper.getInstance(settings).shouldPlayNotification());

		new MessageListener().onNewChatReceived(new Chat(1, "buddy@gmail.com", "me@gmail.com", Chat.Type.TEXT, "", "hi"));
		AppDriver.idle();
		NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		sound.performClick();
		assertEquals(R.drawable.off_3trimmed, image(sound));
		assertFalse(PreferenceHelper.getInstance(settings).shouldPlayNotification());
	}
}

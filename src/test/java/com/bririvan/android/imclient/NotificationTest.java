/*
 * Feeds text chats to a MessageListener and checks the notification it posts: its count text, its
 * defaults, its sound and its target activity. It also checks that nothing is posted while
 * BuddyList is in front or once display is turned off.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/**
	 * Delivers one text chat from buddy to me, idles so that posted work runs, and returns the
	 * first posted notification, or null when none is posted.
	 */
	private static Notification receive(MessageListener listener, ShadowNotificationManager nm) {
		listener.onNewChatReceived(new Chat(1, "buddy@gmail.com", "me@gmail.com", Chat.Type.TEXT, "", "hi"));
		AppDriver.idle();
		return nm.getAllNotifications().isEmpty() ? null : nm.getAllNotifications().get(0);
	}

	@Test
	public void notifiesWithCountsOnlyWhenNoScreenIsInFrontAndDisplayIsOn() {
		Settings settings = com.bririvan.android.imclient.Chat.settings();
		ShadowNotificationManager nm = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE));
		MessageListener listener = new MessageListener();

		Notification first = receive(listener, nm);
		assertEquals("1 " + settings.getString(R.string.single_message_text), shadowOf(first).getContentText());
		assertEquals(Notification.DEFAULT_ALL, first.defaults & Notification.DEFAULT_ALL);
		assertEquals(BuddyList.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		// An unread share row (status 0, incoming) is inserted straight into the table, so the
		// next notification counts it beside the text chats.
		ContentValues share = new ContentValues();
		share.put("client_id", 1);
		share.put("my_jid", "buddy@gmail.com");
		share.put("friend_jid", "me@gmail.com");
		share.put("type", Chat.Type.SHARE);
		share.put("timestamp", 1L);
		share.put("status", 0);
		share.put("msg_direction", 0);
		settings.getContentResolver().insert(IMConstants.MESSAGE_TABLE.CONTENT_URI, share);
		PreferenceHelper.getInstance(settings).setPlayDisplay(false);
		Notification second = receive(listener, nm);
		// Two text chats have arrived by now, from the first and second receive, so the text reads
		// 2 messages and 1 share.
		assertEquals("2 " + settings.getString(R.string.multiple_message_text) + ", 1 "
				+ settings.getString(R.string.single_share_text), shadowOf(second).getContentText());
		assertNull(second.sound);
		assertEquals(0, second.defaults & Notification.DEFAULT_SOUND);

		// The notification is cancelled first because receive returns any posted notification and
		// would otherwise still find the earlier one.
		IMClientNotificationManager.getInstance().cancelNotification();
		ActivityController<BuddyList> inFront = Robolectric.buildActivity(BuddyList.class).setup();
		assertNull(receive(listener, nm));
		// Pausing BuddyList takes it out of the front, so the last null comes from the display
		// setting alone.
		inFront.pause();

		PreferenceHelper.getInstance(settings).setNotificationDisplay(false);
		assertNull(receive(listener, nm));
	}
}

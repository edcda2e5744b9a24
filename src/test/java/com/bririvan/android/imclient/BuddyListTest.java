/*
 * Drives the buddy list end to end. Chat signs the user in while the buddy's own session is
 * already online. The test then watches the adapter's first row as the buddy's presence, mode and
 * message arrive over a real XMPP connection. Finally it taps the row and replays the started
 * intent into ChatScreen. FacebookTest reuses the static helpers row and presence, which read the
 * same row layout.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class BuddyListTest {

	/**
	 * Builds a new row view from the adapter on each call instead of taking a child of the
	 * ListView, because Robolectric never lays the list out. Polling lambdas call it again each
	 * time, so they see the adapter's current data.
	 */
	static View row(BuddyList list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.buddy_list);
		return rows.getAdapter().getView(position, null, rows);
	}

	/**
	 * Returns the resource id that the first row's presence icon drawable was created from. Checks
	 * compare against drawables such as green1 or orange, not pixels.
	 */
	static int presence(BuddyList list) {
		return shadowOf(row(list, 0).findViewById(R.id.notification_icon).getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheBuddyWithPresenceAndUnreadMarkAndOpensItsChat() throws Exception {
		Settings[] settings = new Settings[1];
		XMPPConnection buddy = Chat.signedInWithBuddy(settings);
		final BuddyList list = Chat.buddyList(settings[0]);
		final ListView rows = (ListView) list.findViewById(R.id.buddy_list);
		// Both conditions are polled together because the row can appear before the buddy's
		// available presence has reached it.
		AppDriver.waitFor("the buddy", 15000, () -> rows.getAdapter().getCount() == 1
				&& presence(list) == R.drawable.green1);
		assertEquals("buddy", ((TextView) row(list, 0).findViewById(R.id.friend_name)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.buddy_list_empty).getVisibility());

		Presence away = new Presence(Presence.Type.available);
		away.setMode(Presence.Mode.away);
		// The presence stays available with mode away, so the same row is expected to switch from
		// green1 to orange.
		buddy.sendPacket(away);
		AppDriver.waitFor("away", 15000, () -> presence(list) == R.drawable.orange);

		Message hello = new Message(Chat.ME, Message.Type.chat);
		hello.setBody("hello");
		buddy.sendPacket(hello);
		AppDriver.waitFor("the unread mark", 15000,
				() -> row(list, 0).findViewById(R.id.unreadmsg_button).getVisibility() == View.VISIBLE);

		// The view, position and id passed in match the first row, and the click starts the chat
		// activity, which is then read from the shadow.
		rows.performItemClick(row(list, 0), 0, 0);
		Intent chat = shadowOf(list).getNextStartedActivity();
		ChatScreen screen = Robolectric.buildActivity(ChatScreen.class, chat).setup().get();
		assertEquals("buddy", ((TextView) screen.findViewById(R.id.contact_name)).getText().toString());
	}
}

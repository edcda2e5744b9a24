/*
 * Stores four messages through the message content provider, only two of them between Chat.ME and
 * Chat.BUDDY. It then opens the chat with the buddy and checks that the list shows just those two,
 * one incoming and one outgoing.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.ListView;

import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.IMConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class HistoryTest {

	/**
	 * Puts the sender in my_jid and the receiver in friend_jid, whichever way the message goes;
	 * msg_direction is 1 only when the sender is Chat.ME. Every row uses client 1 and status 1.
	 */
	private static void message(ContentResolver cr, String from, String to, String text, long when) {
		ContentValues v = new ContentValues();
		v.put("client_id", 1);
		v.put("my_jid", from);
		v.put("friend_jid", to);
		v.put("type", 0);
		v.put("content", text);
		v.put("timestamp", when);
		v.put("status", 1);
		v.put("msg_direction", from.equals(Chat.ME) ? 1 : 0);
		cr.insert(IMConstants.MESSAGE_TABLE.CONTENT_URI, v);
	}

	@Test
	public void showsBothDirectionsOfThisConversationOnly() throws Exception {
		Settings[] settings = new Settings[1];
		Chat.signedInWithBuddy(settings);
		ContentResolver cr = settings[0].getContentResolver();
		message(cr, Chat.BUDDY, Chat.ME, "from buddy", 1000);
		message(cr, Chat.ME, Chat.BUDDY, "to buddy", 2000);
		message(cr, Chat.ME, "other@gmail.com", "to other", 3000);
		message(cr, "other@gmail.com", Chat.BUDDY, "other to buddy", 4000);

		final ChatScreen screen = Chat.openChat(settings[0]);
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		AppDriver.waitFor("the history", 15000, () -> list.getCount() == 3);
		// After the count first reaches 3, the sleep and idle let any later load land, so the next
		// check would catch extra rows.
		Thread.sleep(200);
		AppDriver.idle();
		assertEquals(3, list.getCount());
		// Rows 1 and 2 hold the two messages in timestamp order, 1000 then 2000; the incoming one
		// has friend-side text and the outgoing one has none.
		assertEquals("from buddy", ChatTest.friendSide(screen, 1));
		assertEquals(null, ChatTest.friendSide(screen, 2));
		assertEquals("to buddy", ((android.widget.TextView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.my_chat_text)).getText().toString());
	}
}

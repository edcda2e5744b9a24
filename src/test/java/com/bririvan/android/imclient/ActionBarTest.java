/*
 * Checks the action bar's unread counters end to end. A signed-in buddy sends one chat message and
 * one share is written to the database; the message counter and the share counter must each show
 * 1. Picking the sender from each counter's popup must then open ChatScreen or WhiteBoard for that
 * buddy. pickSender holds the click, popup check and intent capture that both paths share.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.RosterEntry;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.WhiteBoard;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class ActionBarTest {

	/**
	 * Clicks the counter view with the id count and waits for a showing popup. It checks that the
	 * popup lists exactly one sender whose countColumn reads 1, picks that sender, checks the
	 * popup closed and returns the started activity's intent.
	 */
	private static Intent pickSender(BuddyList list, int count, int countColumn) {
		list.findViewById(count).performClick();
		AppDriver.waitFor("the popup", 15000,
				() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
						&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView senders = (ListView) popup.getContentView().findViewById(R.id.unread_content_list);
		assertEquals(1, senders.getCount());
		// getView without a recycled view builds a fresh row, so its count can be read.
		TextView n = (TextView) senders.getAdapter().getView(0, null, senders).findViewById(countColumn);
		assertEquals("1", n.getText().toString());
		senders.performItemClick(null, 0, 0);
		// peek leaves the intent queued, so the return line can still take it.
		AppDriver.waitFor("the next screen", 15000, () -> shadowOf(list).peekNextStartedActivity() != null);
		assertFalse(popup.isShowing());
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void countsUnreadAndOpensTheSendersChatOrBoard() throws Exception {
		Settings[] settings = new Settings[1];
		// Fills settings[0] with the signed-in Settings screen and returns the buddy side's
		// connection.
		XMPPConnection buddy = Chat.signedInWithBuddy(settings);
		Message hello = new Message(Chat.ME, Message.Type.chat);
		hello.setBody("hello");
		buddy.sendPacket(hello);
		// The share is stored directly through MessageListener rather than sent over the
		// connection; its document name doc-9 is checked later on the whiteboard intent.
		new MessageListener().insertMessageIntoDatabase(new com.bririvan.android.imclient.xmpp.Chat(1, Chat.BUDDY,
				Chat.ME, 1, "doc-9", ""), Chat.packet(0, 1, new int[] { 1, 1, 2, 2 }));

		final BuddyList list = Chat.buddyList(settings[0]);
		// The chat message arrives asynchronously, so the test polls until both counters read 1.
		AppDriver.waitFor("the counts", 15000,
				() -> "1".equals(((TextView) list.findViewById(R.id.unread_msg_count)).getText().toString())
						&& "1".equals(((TextView) list.findViewById(R.id.unread_shares_count)).getText().toString()));

		Intent chat = pickSender(list, R.id.unread_msg, R.id.msg_count);
		assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
		assertEquals(Chat.BUDDY, ((RosterEntry) chat.getSerializableExtra("friendRosterEntry")).jid);

		// The same list is reused, so the second pick starts from the state the first pick left.
		Intent board = pickSender(list, R.id.unread_shares, R.id.share_count);
		assertEquals(WhiteBoard.class.getName(), board.getComponent().getClassName());
		com.bririvan.android.imclient.xmpp.Chat share = (com.bririvan.android.imclient.xmpp.Chat) board
				.getBundleExtra(WhiteBoard.SHARE_BUNDLE).getSerializable(WhiteBoard.SHARE_DATA);
		assertEquals("doc-9", share.docName());
		assertEquals(Chat.BUDDY, share.to());
	}
}

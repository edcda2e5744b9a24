/*
 * Follows one incoming and one outgoing chat through the app. The buddy's message must raise one
 * notification and one unread row. Opening the chat must show the message, mark it read and clear
 * the notification. Typing must send a message with a receipt request to the buddy's collector.
 * The test also checks that an empty message or one typed with no network sends nothing. After the
 * buddy's roster row is deleted and the activity runs to destroy, no content observers of the chat
 * activity may remain. FacebookTest reuses unread, friendSide and type.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.IMConstants;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class ChatTest {

	/**
	 * Counts message-table rows with status 0 through the content provider; the test treats that
	 * count as unread. A count(*) query always yields one row, so moveToFirst is not checked.
	 */
	static int unread(Context context) {
		Cursor c = context.getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "count(*)" }, "status = 0", null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Builds the history row at that position and returns the friend bubble's text, or null when
	 * that view is not visible.
	 */
	static String friendSide(ChatScreen screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		TextView friend = (TextView) row.findViewById(R.id.friend_chat_text);
		return friend.getVisibility() == View.VISIBLE ? friend.getText().toString() : null;
	}

	static void type(ChatScreen screen, String text) {
		EditText box = (EditText) screen.findViewById(R.id.msg_textarea);
		box.requestFocus();
		// Robolectric's activity keeps its focused view apart from the window's.
		shadowOf(screen).setCurrentFocus(box);
		box.setText(text);
		screen.findViewById(R.id.send_button).performClick();
		// idle() runs the work the click posted before the caller reads the buddy's collector.
		AppDriver.idle();
	}

	@Test
	public void receivesStoresNotifiesReadsAndSends() throws Exception {
		final Settings[] settings = new Settings[1];
		XMPPConnection buddy = Chat.signedInWithBuddy(settings);
		// The collector is created before anything is sent, so it queues every message the app
		// sends to the buddy, in order.
		PacketCollector received = buddy.createPacketCollector(new PacketTypeFilter(Message.class));
		NotificationManager nm = (NotificationManager) settings[0].getSystemService(Context.NOTIFICATION_SERVICE);

		Message hello = new Message(Chat.ME, Message.Type.chat);
		hello.setBody("hello");
		buddy.sendPacket(hello);
		AppDriver.waitFor("the notification", 15000, () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// For one message, the text is the count "1", a space and the single-message string.
		assertEquals("1 " + settings[0].getString(R.string.single_message_text), shadowOf(n).getContentText());
		assertEquals(1, unread(settings[0]));

		ActivityController<ChatScreen> controller = Chat.openChatScreen(settings[0]);
		final ChatScreen screen = controller.get();
		// Two history items are awaited, and the message is read from position 1.
		AppDriver.waitFor("the history", 15000, () -> ((ListView) screen.findViewById(android.R.id.list)).getCount() == 2);
		assertEquals("hello", friendSide(screen, 1));
		// Marking read may lag the screen opening, so the unread count is polled; the notification
		// is expected gone once it is 0.
		AppDriver.waitFor("read", 15000, () -> unread(screen) == 0);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		AppDriver.waitFor("the bar's count", 15000,
				() -> "0".equals(((TextView) screen.findViewById(R.id.unread_msg_count)).getText().toString()));

		// The device id that the chat sent to the buddy on opening.
		received.nextResult(15000);
		type(screen, "hi there");
		Message sent = (Message) received.nextResult(15000);
		assertEquals("hi there", sent.getBody());
		// The sent message must ask for a delivery receipt in the urn:xmpp:receipts namespace.
		assertNotNull(sent.getExtension("request", "urn:xmpp:receipts"));

		type(screen, "");
		// Absence is shown by waiting 500 ms and getting no message.
		assertNull(received.nextResult(500));

		Chat.mobileData(false);
		// The helper must report DISCONNECTED before typing; otherwise the message could still go
		// out.
		AppDriver.waitFor("no network", 15000, () -> ConnectivityHelper.getNetworkState() == ConnectivityHelper.DISCONNECTED);
		type(screen, "lost");
		// Offline, the send shows the no-network toast and the collector stays empty.
		assertEquals(screen.getString(R.string.toast_no_network), ShadowToast.getTextOfLatestToast());
		assertNull(received.nextResult(500));

		// The buddy leaves the roster while the chat is open, then the chat is resumed and closed.
		screen.getContentResolver().delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] { Chat.BUDDY });
		// idle() lets the app react to the roster deletion before the lifecycle calls.
		AppDriver.idle();
		// Resumes once after the buddy's row is gone, then runs to destroy; none of these steps
		// may fail.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(0, observers(screen, RosterProvider.CONTENT_URI) + observers(screen, IMConstants.MESSAGE_TABLE.CONTENT_URI));
	}

	/** The content observers that an activity of the given one's class left registered. */
	static int observers(Activity activity, Uri uri) {
		// Counts only observers whose class name starts with the activity's class name plus "$",
		// that is, its inner or anonymous classes. Observers registered by other parts of the app
		// are not counted.
		int n = 0;
		for (ContentObserver o : shadowOf(activity.getContentResolver()).getContentObservers(uri))
			if (o.getClass().getName().startsWith(activity.getClass().getName() + "$"))
				n++;
		return n;
	}
}

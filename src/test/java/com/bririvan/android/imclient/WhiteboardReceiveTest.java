/*
 * Pushes a three-packet whiteboard share from the buddy's device to this device's push id, out of
 * order. It checks that the packets are joined in sequence order into one unread share row and
 * that one share notification is posted. It also checks that opening the share from the chat marks
 * it read and draws the friend's strokes in blue.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.WhiteBoard;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceAccountManager.class)
public class WhiteboardReceiveTest {

	/**
	 * Returns the content of the unread (status 0) share row for doc-1, or null when none is left,
	 * which is the case once the board has opened it.
	 */
	private static String unreadShare(Context context) {
		Cursor c = context.getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "content" }, "type = 1 and status = 0 and document_name = 'doc-1'", null, null);
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}

	@Test
	public void packetsFromTheFriendsDeviceAreJoinedStoredNotifiedAndShownInBlue() throws Exception {
		final Settings[] settings = new Settings[1];
		Chat.signedInWithBuddy(settings);
		String myId = PreferenceHelper.getInstance(settings[0]).getGCMDeviceId();
		// The first two arguments of Chat.packet are the sequence number and the closing flag, so
		// p2 ends the set. Each int array is one stroke from (x1, y1) to (x2, y2) in
		// ten-thousandths of the screen.
		String p0 = Chat.packet(0, 0, new int[] { 2000, 2000, 8000, 2000 });
		String p1 = Chat.packet(1, 0, new int[] { 2000, 6000, 8000, 6000 });
		String p2 = Chat.packet(2, 1, new int[] { 6000, 4000, 6000, 9000 });
		Sender friendDevice = new Sender("key");
		for (String p : new String[] { p1, p0, p2 }) {
			// The payload is the type, sender, document name and hex packet, joined by colons. 5
			// is the retry count for the send, and a null error code name means the message was
			// accepted.
			Message m = new Message.Builder().addData("payload", "1:" + Chat.BUDDY + ":doc-1:" + p).build();
			assertEquals(null, friendDevice.send(m, myId, 5).getErrorCodeName());
			// Each push is handled by a started service, so the services run after every send.
			AppDriver.runStartedServices();
		}
		AppDriver.waitFor("the share", 15000, () -> unreadShare(settings[0]) != null);
		// The packets were sent in the order 1, 0, 2 but are stored in sequence order.
		assertEquals(p0 + p1 + p2, unreadShare(settings[0]));
		NotificationManager nm = (NotificationManager) settings[0].getSystemService(Context.NOTIFICATION_SERVICE);
		AppDriver.waitFor("the notification", 15000, () -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("1 " + settings[0].getString(R.string.single_share_text),
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

		final ChatScreen chat = Chat.openChat(settings[0]);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		AppDriver.waitFor("the history", 15000, () -> list.getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("White Board", ChatTest.friendSide(chat, 1));
		row.findViewById(R.id.friend_chat_text).performClick();
		final WhiteBoard board = Robolectric.buildActivity(WhiteBoard.class, shadowOf(chat).getNextStartedActivity())
				.setup().get();
		AppDriver.waitFor("read", 15000, () -> unreadShare(board) == null);

		View canvas = ((ViewGroup) board.findViewById(R.id.rLayout)).getChildAt(0);
		Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(drawn));
		DisplayMetrics m = board.getResources().getDisplayMetrics();
		// w is the shorter side and h the longer. p0 begins at 2000 of 10000 on both axes, so its
		// first point lies at (w/5, h/5): with w = 480, 2000 × 480 / 10000 = 96 = 480 / 5.
		int w = Math.min(m.widthPixels, m.heightPixels), h = Math.max(m.widthPixels, m.heightPixels);
		int pixel = drawn.getPixel(w / 5, h / 5);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
	}
}

/*
 * Draws strokes on a WhiteBoard opened from the chat with the buddy and sends them as a push to
 * the friend's device. It checks the payload layout and the scaled coordinates, the stored sent
 * share, and that a failed send stores nothing. It also checks that resuming does not duplicate
 * strokes, that delete starts a new document, and that a destroyed board leaves no observers.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.WhiteBoard;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.server.Sender;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class WhiteboardSendTest {

	/**
	 * Dispatches one touch stroke: down at the first x, y pair, a move at each pair in between,
	 * and up at the last pair. For 10, 20, 30, 40, 50, 60 that is down (10, 20), move (30, 40), up
	 * (50, 60); with only two pairs there is no move.
	 */
	private static void stroke(View canvas, float... xy) {
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length - 2; i += 2)
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	@Test
	public void drawnStrokesGoToTheFriendsDeviceAndAreStored() throws Exception {
		Settings[] settings = new Settings[1];
		XMPPConnection buddy = Chat.signedInWithBuddy(settings);
		PacketCollector received = buddy.createPacketCollector(new PacketTypeFilter(Message.class));
		final ChatScreen chat = Chat.openChat(settings[0]);
		// The buddy's session answers the device-id request with friend-device; the poll waits
		// until that id is stored for Chat.BUDDY.
		Chat.answerDeviceId(buddy, received, "friend-device");
		AppDriver.waitFor("the friend's id", 15000, () -> Utility.getDeviceIdFromDb(chat, Chat.BUDDY) != null);

		chat.findViewById(R.id.collab_plus).performClick();
		ActivityController<WhiteBoard> controller = Robolectric.buildActivity(WhiteBoard.class,
				shadowOf(chat).getNextStartedActivity()).setup();
		WhiteBoard board = controller.get();
		// Opening the board shows its help dialog first; ticking the box before OK stores 1 in the
		// whiteboard help preference.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		((CheckBox) help.findViewById(R.id.check_box_help)).setChecked(true);
		help.findViewById(R.id.btn_ok).performClick();
		assertEquals(1, PreferenceHelper.getInstance(board).getWhiteboardHelp());

		AppDriver.idle();
		View canvas = ((ViewGroup) board.findViewById(R.id.rLayout)).getChildAt(0);
		stroke(canvas, 10, 20, 30, 40, 50, 60);
		stroke(canvas, 100, 100, 110, 110);
		stroke(canvas, 200, 200, 210, 210);
		// Three strokes were drawn and one undone, so two remain to send.
		board.findViewById(R.id.undo).performClick();

		// The friend's device is not registered under its id yet: nothing is stored as sent.
		board.findViewById(R.id.send_share_button).performClick();
		// friend-device is not registered yet, so the push fails, a toast reports it, nothing is
		// accepted and no share row is written.
		AppDriver.waitFor("the error", 15000, () -> "Error while sending WhiteBoard".equals(ShadowToast.getTextOfLatestToast()));
		// sent is the list of messages accepted for friend-device; it grows as later sends
		// succeed, so the waits below poll its size.
		List<com.google.android.gcm.server.Message> sent = Sender.accepted("friend-device");
		assertEquals(0, sent.size());
		assertEquals(0, shares(board));
		GCMRegistrar.registerDevice("friend-device", null);

		board.findViewById(R.id.send_share_button).performClick();
		AppDriver.waitFor("the packet", 15000, () -> sent.size() == 1);
		String[] payload = sent.get(0).getData().get("payload").split(":");
		assertEquals("1", payload[0]);
		assertEquals(Chat.ME, payload[1]);
		// payload[3] is the hex packet. Read in order, it holds a byte 0, a short 0 and a byte 1,
		// which are the page, sequence number and closing flag as in the share packets, so one
		// packet carries the whole board. Next comes a byte 2, the number of strokes left.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utility.hexStringToBytes(payload[3])));
		assertEquals(0, in.read());
		assertEquals(0, in.readShort());
		assertEquals(1, in.read());
		assertEquals(2, in.read());
		DisplayMetrics m = board.getResources().getDisplayMetrics();
		int w = Math.min(m.widthPixels, m.heightPixels), h = Math.max(m.widthPixels, m.heightPixels);
		assertEquals(1, in.readShort());
		int[] first = { in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt() };
		// x is scaled by 10000 over the shorter side w and y by 10000 over the longer side h, with
		// integer division: with w = 480, x 10 gives 100000 / 480 = 208.
		assertEquals(10 * 10000 / w, first[0]);
		assertEquals(20 * 10000 / h, first[1]);
		assertEquals(30 * 10000 / w, first[2]);
		assertEquals(60 * 10000 / h, first[5]);
		assertEquals(0, in.readShort());
		assertEquals(100 * 10000 / w, in.readInt());

		Cursor c = board.getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "document_name", "msg_direction" }, "type = 1", null, null);
		// The share is stored after the push, so the cursor is requeried until the row appears.
		AppDriver.waitFor("the stored share", 15000, () -> { c.requery(); return c.getCount() == 1; });
		c.moveToFirst();
		assertEquals(payload[2], c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// Resumed, the board reads its stored strokes back once: the next send has the same two.
		final AtomicInteger marked = new AtomicInteger();
		board.getContentResolver().registerContentObserver(IMConstants.MESSAGE_TABLE.CONTENT_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						marked.incrementAndGet();
					}
				});
		controller.pause().resume();
		AppDriver.waitFor("the stored strokes", 15000, () -> marked.get() > 0);
		board.findViewById(R.id.send_share_button).performClick();
		AppDriver.waitFor("the packet", 15000, () -> sent.size() == 2);
		// Byte 4 is the stroke count that read 2 above; reading the stored strokes back twice
		// would make it 4.
		assertEquals(2, Utility.hexStringToBytes(sent.get(1).getData().get("payload").split(":")[3])[4]);

		board.findViewById(R.id.delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(board.getString(R.string.delete_dialog_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		stroke(canvas, 5, 5, 15, 15);
		board.findViewById(R.id.send_share_button).performClick();
		AppDriver.waitFor("the packet", 15000, () -> sent.size() == 3);
		String[] next = sent.get(2).getData().get("payload").split(":");
		// A confirmed delete clears the board and starts a new document name, and the one stroke
		// drawn since then gives a count of 1.
		assertNotEquals(payload[2], next[2]);
		assertEquals(1, Utility.hexStringToBytes(next[3])[4]);
		// The send stores its share on the UI thread after the push; the board may close only then.
		AppDriver.waitFor("the third stored share", 15000, () -> shares(board) == 3);

		controller.pause().stop().destroy();
		// A destroyed board must leave nothing registered on either table URI, or later changes
		// would still reach it.
		assertEquals(0, ChatTest.observers(board, IMConstants.MESSAGE_TABLE.CONTENT_URI)
				+ ChatTest.observers(board, IMConstants.GCM_DEVICE_ID_TABLE.CONTENT_URI));
		// A new board opened without its chat closes at once.
		IMClientEngine.setNewShare(true);
		// With the new-share flag set and an empty SHARE_BUNDLE, building and destroying the board
		// must finish without throwing.
		Intent empty = new Intent(chat, WhiteBoard.class).putExtra(WhiteBoard.SHARE_BUNDLE, new Bundle());
		Robolectric.buildActivity(WhiteBoard.class, empty).setup().destroy();
	}

	private static int shares(WhiteBoard board) {
		Cursor c = board.getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "_id" }, "type = 1", null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}

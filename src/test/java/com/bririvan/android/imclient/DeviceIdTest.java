/*
 * Checks the device-id exchange that gates the whiteboard. Opening a chat sends a message with an
 * empty body, whose packet id is the app's stored id plus ";IMCLIENT". The buddy's receipt must
 * store the buddy's own id for the buddy's jid. Until an id is stored, the collaboration button
 * shows an alert instead of starting WhiteBoard. A second session of the buddy clears the id, and
 * a plain message carrying a new id in its packet id stores it again.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bririvan.android.imclient.ui.ChatScreen;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.WhiteBoard;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class DeviceIdTest {

	@Test
	public void openingAChatSendsMyIdAndTheFriendsReceiptStoresItsIdUntilAnotherClientComesOnline() throws Exception {
		Settings[] settings = new Settings[1];
		XMPPConnection buddy = Chat.signedInWithBuddy(settings);
		PacketCollector received = buddy.createPacketCollector(new PacketTypeFilter(Message.class));
		String myId = PreferenceHelper.getInstance(settings[0]).getGCMDeviceId();
		// Sign-in must already have stored a non-empty id for this device before any chat opens.
		assertTrue(myId.length() > 0);

		final ChatScreen screen = Chat.openChat(settings[0]);
		screen.findViewById(R.id.collab_plus).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// With no friend id yet, the button only shows the alert and starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());

		Message mine = Chat.answerDeviceId(buddy, received, "friend-device");
		assertEquals("", mine.getBody());
		assertEquals(myId + ";IMCLIENT", mine.getPacketID());
		assertNotNull(mine.getExtension("request", "urn:xmpp:receipts"));
		AppDriver.waitFor("the friend's id", 15000,
				() -> "friend-device".equals(Utility.getDeviceIdFromDb(screen, Chat.BUDDY)));

		screen.findViewById(R.id.collab_plus).performClick();
		// getNextStartedActivity removes the intent it returns, so later checks see only
		// activities started after this one.
		assertEquals(WhiteBoard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// The friend signs in from another client: the stored id is cleared until the app sends it again.
		Chat.buddySession(Chat.lastServer, Chat.BUDDY, "token-buddy", "laptop");
		AppDriver.waitFor("the id cleared", 15000, () -> Utility.getDeviceIdFromDb(screen, Chat.BUDDY) == null);
		screen.findViewById(R.id.collab_plus).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// This message carries no receipt extension; the id in its packet id alone must be stored.
		Message again = new Message(Chat.ME, Message.Type.normal);
		again.setPacketID("friend-device-2;IMCLIENT");
		buddy.sendPacket(again);
		AppDriver.waitFor("the id sent again", 15000,
				() -> "friend-device-2".equals(Utility.getDeviceIdFromDb(screen, Chat.BUDDY)));
		screen.findViewById(R.id.collab_plus).performClick();
		assertEquals(WhiteBoard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}

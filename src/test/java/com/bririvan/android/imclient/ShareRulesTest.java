/*
 * Feeds share packets straight to a MessageListener and checks two rules for joining them. A set
 * with a missing sequence number, or with more than two seconds between packets, stores no share.
 * A packet too short to hold its closing flag leaves no ShareReceiver thread running after the
 * wait.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.xmpp.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

	/**
	 * Builds an incoming share chat from buddy that carries a document name and a hex packet.
	 */
	private static Chat share(String doc, String hex) {
		return new Chat(1, "buddy@gmail.com", "me@gmail.com", Chat.Type.SHARE, doc, hex);
	}

	/**
	 * Counts message rows of type 1, which are the share rows.
	 */
	private static int shares() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[] { "count(*)" }, "type = 1", null, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void aMissingPacketOrASilenceOverTwoSecondsStoresNothing() throws Exception {
		MessageListener listener = new MessageListener();
		// Every packet carries this same stroke; the first two arguments of Chat.packet are the
		// sequence number and the closing flag.
		int[] stroke = { 1000, 1000, 2000, 2000 };

		// The closing packet comes, but packet 1 never did.
		listener.onNewChatReceived(share("gap", com.bririvan.android.imclient.Chat.packet(0, 0, stroke)));
		listener.onNewChatReceived(share("gap", com.bririvan.android.imclient.Chat.packet(2, 1, stroke)));

		// Packet 0, then more than the 2 s wait before the closing packet 1.
		listener.onNewChatReceived(share("late", com.bririvan.android.imclient.Chat.packet(0, 0, stroke)));
		Thread.sleep(2600);
		listener.onNewChatReceived(share("late", com.bririvan.android.imclient.Chat.packet(1, 1, stroke)));
		// The extra wait and idle let any store still in progress land before the count.
		Thread.sleep(500);
		AppDriver.idle();
		assertEquals(0, shares());
	}

	@Test
	public void aPacketWithNoClosingFlagIsGivenUpAfterTheWait() throws Exception {
		// Three bytes: page, sequence number, and no flag byte.
		new MessageListener().onNewChatReceived(share("short", "000000"));
		Thread.sleep(3000);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t instanceof ShareReceiver && t.isAlive());
		// A share text with no name after its type has none.
		assertEquals("", Chat.getDocName("1;hi"));
	}
}

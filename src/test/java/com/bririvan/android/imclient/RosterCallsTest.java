/*
 * Signs in with a buddy on the roster, then adds, renames and removes a roster item through the
 * Gtalk client. It checks the client's stored entry and, for the rename, the roster the server
 * hands to another session of the same account.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririvan.android.imclient.ui.RosterEntry;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class RosterCallsTest {

	@Test
	public void addRenameAndRemoveReachTheServerAndTheStoredRoster() throws Exception {
		Settings[] settings = new Settings[1];
		Chat.signedInWithBuddy(settings);
		ChatServer server = Chat.lastServer;
		final XmppClient gtalk = XmppClientFactory.getClientInstance(settings[0], 1);

		gtalk.addRosterItem("new@gmail.com", "Newbie", "Friends");
		// The add completes asynchronously, so the test polls until the client has an entry for
		// the new jid.
		AppDriver.waitFor("the new entry", 15000, () -> gtalk.getRosterEntry("new@gmail.com") != null);
		RosterEntry added = gtalk.getRosterEntry("new@gmail.com");
		assertEquals("Newbie", added.name);
		assertEquals(1, added.clientId);

		// The server keeps the new name: another session of mine gets it with the roster.
		gtalk.renameRosterItem("new@gmail.com", "Renamed");
		// The rename is not awaited; the sleep gives it time to reach the server before the second
		// session fetches the roster.
		Thread.sleep(300);
		XMPPConnection other = Chat.buddySession(server, Chat.ME, "token-me");
		assertEquals("Renamed", other.getRoster().getEntry("new@gmail.com").getName());
		other.disconnect();

		gtalk.removeRosterItem("new@gmail.com");
		AppDriver.waitFor("the removal", 15000, () -> gtalk.getRosterEntry("new@gmail.com") == null);
		assertNull(gtalk.getRosterEntry("new@gmail.com"));
		// Removing one item leaves the buddy's entry and its name unchanged.
		assertEquals("buddy", gtalk.getRosterEntry(Chat.BUDDY).name);
	}
}

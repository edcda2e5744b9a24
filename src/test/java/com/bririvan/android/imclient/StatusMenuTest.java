/*
 * Signs the Gtalk account in while a second session, as the buddy, collects every packet from
 * Chat.ME. It then picks busy, away and available from the row's status menu and checks the
 * presence each pick sends and the icon it leaves. Last, it checks that sign-out clears the stored
 * jid and token and sends unavailable.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class StatusMenuTest {

	/**
	 * Picks a menu item on row 0 and waits up to 15 s for the buddy to receive the next presence.
	 * It returns null when none comes or when the presence is not of type available.
	 */
	private static Presence.Mode pick(Settings settings, PacketCollector presences, int item) {
		Chat.statusMenu(settings, 0, item);
		Presence p = (Presence) presences.nextResult(15000);
		if (p == null || p.getType() != Presence.Type.available)
			return null;
		// An available presence without a show element is plain available.
		return p.getMode() == null ? Presence.Mode.available : p.getMode();
	}

	@Test
	public void busyAwayAvailableReachTheBuddyAndSignOutLogsOut() throws Exception {
		ChatServer server = Chat.server();
		Chat.deviceAccount(Chat.ME, "com.google", "token-me");
		XMPPConnection buddy = Chat.buddySession(server, Chat.BUDDY, "token-buddy");
		Settings settings = Chat.settings();
		PacketCollector presences = buddy.createPacketCollector(new FromContainsFilter(Chat.ME));
		Chat.signIn(settings, 0);
		// Consumes the presence sent by the sign-in itself, so that each later read matches one
		// menu pick.
		presences.nextResult(15000);

		// The status icon's menu acts on its own row, even after the list redraws another row.
		ListView rows = Chat.accountRows(settings);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.StatusSymbol).performClick();
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
		// Rendering row 1 before the click checks that the open menu still acts on row 0: item 2
		// must send away for the Gtalk account.
		rows.getAdapter().getView(1, null, rows);
		items.getChildAt(2).performClick();
		assertEquals(Presence.Mode.away, ((Presence) presences.nextResult(15000)).getMode());

		// The menu items used here are 0 available, 1 busy (dnd), 2 away and 3 sign out.
		assertEquals(Presence.Mode.dnd, pick(settings, presences, 1));
		assertEquals(Presence.Mode.away, pick(settings, presences, 2));
		assertEquals(Presence.Mode.available, pick(settings, presences, 0));
		assertEquals(R.drawable.green1, GtalkSignInTest.statusIcon(settings, 0));

		Chat.statusMenu(settings, 0, 3);
		XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertEquals(XmppClient.ACTION_LOGGED_OUT, gtalk.getState());
		assertEquals(R.drawable.grey, GtalkSignInTest.statusIcon(settings, 0));
		assertEquals("", PreferenceHelper.getInstance(settings).getJid("Gtalk"));
		assertEquals("", PreferenceHelper.getInstance(settings).getToken("Gtalk"));
		Presence gone = (Presence) presences.nextResult(15000);
		assertEquals(Presence.Type.unavailable, gone.getType());
	}
}

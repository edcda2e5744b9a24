/*
 * Drives a Gtalk sign-in from the Settings screen against the ChatServer from Chat.server() and a
 * device account holding token-me. It then checks the client state, that the sign-in dialog
 * closed, the green status icon and the stored roster. Last, it sets the status offline and
 * disconnects, and checks that the stored Gtalk jid is cleared. StatusMenuTest also uses
 * statusIcon.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class GtalkSignInTest {

	/**
	 * Builds a fresh row view, with no view to recycle, and returns the drawable resource its
	 * StatusSymbol background was created from, so callers compare it against ids such as
	 * R.drawable.green1.
	 */
	static int statusIcon(Settings settings, int row) {
		ListView rows = Chat.accountRows(settings);
		View item = rows.getAdapter().getView(row, null, rows);
		return shadowOf(item.findViewById(R.id.StatusSymbol).getBackground()).getCreatedFromResId();
	}

	@Test
	public void signInFromSettingsLoadsTheRosterAndTurnsTheRowGreen() throws Exception {
		Chat.server();
		Chat.deviceAccount(Chat.ME, "com.google", "token-me");
		Settings settings = Chat.settings();
		DialogFragment dialog = Chat.signIn(settings, 0);

		// Row 0 is the Gtalk row, and its client is the one kept under id 1.
		XmppClient gtalk = XmppClientFactory.getClientInstance(settings, 1);
		assertEquals(XmppClient.ACTION_LOGGED_IN, gtalk.getState());
		assertTrue(gtalk.isAuthenticated());
		assertFalse(dialog.isAdded());
		assertEquals(R.drawable.green1, statusIcon(settings, 0));
		Cursor c = settings.getContentResolver().query(RosterProvider.CONTENT_URI, new String[] { "jid" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(Chat.BUDDY, c.getString(0));
		c.close();

		// Set offline while connected, then signed out: the connection closes and the account is
		// forgotten.
		gtalk.setStatusFromConfig(StatusMode.offline);
		gtalk.disconnect(true);
		assertFalse(gtalk.isAuthenticated());
		assertEquals("", PreferenceHelper.getInstance(settings).getJid("Gtalk"));
	}
}

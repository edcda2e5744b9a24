/*
 * Checks which buddies the list shows and in what order. Bob has client id 2 while only the Gtalk
 * account is signed in, so exactly three rows must appear. The sort preference decides their
 * order. names stores a sort order, opens a fresh BuddyList and reads the three names in order.
 */
package com.bririvan.android.imclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.ui.BuddyList;
import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAccountManager.class)
public class BuddyListOrderTest {

	private static void buddy(ContentResolver cr, String jid, String alias, int client) {
		ContentValues v = new ContentValues();
		v.put("jid", jid);
		v.put("alias", alias);
		v.put("status_mode", 0);
		v.put("client_id", client);
		cr.insert(RosterProvider.CONTENT_URI, v);
	}

	private static void message(ContentResolver cr, String from, String to, long when) {
		ContentValues v = new ContentValues();
		v.put("client_id", 1);
		v.put("my_jid", from);
		v.put("friend_jid", to);
		v.put("type", 0);
		v.put("content", "hi");
		v.put("timestamp", when);
		v.put("status", 1);
		v.put("msg_direction", 1);
		cr.insert(IMConstants.MESSAGE_TABLE.CONTENT_URI, v);
	}

	/**
	 * The preference is set before the list is built, so the list reads it on creation.
	 */
	private static String names(Settings settings, int sortOrder) {
		PreferenceHelper.getInstance(settings).setSortOrder(sortOrder);
		BuddyList list = Chat.buddyList(settings);
		final ListView rows = (ListView) list.findViewById(R.id.buddy_list);
		// Waits for exactly three rows; a row for Bob would make four.
		AppDriver.waitFor("the roster", 15000, () -> rows.getAdapter().getCount() == 3);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++)
			sb.append(((TextView) BuddyListTest.row(list, i).findViewById(R.id.friend_name)).getText()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void listsOnlySignedInAccountsBuddiesInTheStoredOrder() throws Exception {
		Settings[] settings = new Settings[1];
		Chat.signedInWithBuddy(settings);
		ContentResolver cr = settings[0].getContentResolver();
		// The aliases differ in case, so amy can come before buddy and Zed only if alphabetical
		// order ignores case.
		buddy(cr, "zed@gmail.com", "Zed", 1);
		buddy(cr, "amy@gmail.com", "amy", 1);
		buddy(cr, "bob@chat.facebook.com", "Bob", 2);
		// Zed has the newest message at 2000, the signed-in buddy's message is at 1000 and amy has
		// none, which gives the activity order Zed, buddy, amy.
		message(cr, Chat.ME, "zed@gmail.com", 2000);
		message(cr, Chat.BUDDY, Chat.ME, 1000);

		assertEquals("amy buddy Zed", names(settings[0], IMConstants.SORT_PREFERENCE.SORT_BY_ALPHABETICALLY));
		assertEquals("Zed buddy amy", names(settings[0], IMConstants.SORT_PREFERENCE.SORT_BY_ACTIVITY));
	}
}

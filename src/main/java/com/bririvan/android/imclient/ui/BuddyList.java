/*
 * Rebuilds its list from three asynchronous queries: the roster rows of the signed-in clients,
 * then per-sender counts of unread text and of unread shares. The roster reply triggers the two
 * count queries, so counts are always matched against a freshly loaded list. While resumed, it
 * observes both the roster and the message URIs. A roster change reloads everything. A message
 * change reloads the roster only when the shared sort flag is set, and otherwise just the counts.
 * Sorting follows the stored preference; sorting by activity reads the message table synchronously
 * on the handler's thread.
 */
package com.bririvan.android.imclient.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.IMClientService;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.CustomQueryHandler;
import com.bririvan.android.imclient.db.RosterProvider;
import com.bririvan.android.imclient.utility.AccountPhotoCache;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.PreferenceHelper;
import com.bririvan.android.imclient.utility.Utility;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.StatusMode;
import com.bririvan.android.imclient.xmpp.XmppClient;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The roster of the signed-in accounts, with presence, status text, account icon, avatar and
 * unread marks, in the stored sort order. A tap opens the chat with that buddy.
 */
public class BuddyList extends FragmentActivity {

	/**
	 * True only between onResume and onPause, for other components to read through isRunning().
	 */
	private static boolean isRunning = false;

	private final List<RosterEntry> mBuddies = new ArrayList<RosterEntry>();
	/**
	 * Keyed by JID alone, so the same JID under two clients keeps the last row's avatar.
	 */
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	/**
	 * Unread share counts live here, while text counts live on each RosterEntry; both are reset
	 * after every roster reload.
	 */
	private final Map<String, Integer> mUnreadShares = new HashMap<String, Integer>();
	private BuddyAdapter mAdapter;
	private CustomQueryHandler mQueryHandler;
	private View mEmpty;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!(msg.obj instanceof Cursor))
				return;
			Cursor c = (Cursor) msg.obj;
			// Replies are told apart by msg.what.
			switch (msg.what) {
			case 202:
				fillRoster(c);
				// The counts are queried only after fillRoster, because it replaces the entries
				// that hold the text counts.
				queryUnread();
				break;
			case 203:
			case 204:
				// Builds a JID-to-count map from the grouped rows. Buddies with no row get 0, so a
				// count that dropped to zero clears its mark.
				Map<String, Integer> counts = new HashMap<String, Integer>();
				while (c.moveToNext())
					counts.put(c.getString(0), c.getInt(1));
				for (RosterEntry buddy : mBuddies) {
					Integer n = counts.get(buddy.jid);
					if (msg.what == 203)
						buddy.unreadcount = n == null ? 0 : n;
					else
						mUnreadShares.put(buddy.jid, n == null ? 0 : n);
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
			c.close();
		}
	};

	/**
	 * Both observers post to mHandler, so onChange and the queries it starts run on the same
	 * thread as the replies.
	 */
	private final ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			queryRoster();
		}
	};

	/** New messages update the unread marks, and the order too once there is new activity. */
	private final ContentObserver mMessageObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			// The flag is set by MessageListener on each stored message and cleared by fillRoster,
			// so at most one full reload follows a burst of new messages.
			if (IMClientService.getActivitySortFlag())
				queryRoster();
			else
				queryUnread();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_list_display);
		mQueryHandler = new CustomQueryHandler(getContentResolver());
		mEmpty = findViewById(R.id.buddy_list_empty);
		ListView list = (ListView) findViewById(R.id.buddy_list);
		mAdapter = new BuddyAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RosterEntry buddy = mBuddies.get(position);
				Intent intent = new Intent(BuddyList.this, ChatScreen.class);
				intent.putExtra("friendRosterEntry", buddy);
				intent.putExtra(ChatScreen.EXTRA_CLIENT_ID, buddy.clientId);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
		// True also delivers changes to URIs below the base, such as a single row's URI.
		getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI, true, mObserver);
		getContentResolver().registerContentObserver(IMConstants.MESSAGE_TABLE.CONTENT_URI, true, mMessageObserver);
		// Reloads on every resume, since changes made while paused were not observed.
		queryRoster();
	}

	@Override
	protected void onPause() {
		isRunning = false;
		// Unregistered while paused, so no queries run for a hidden list.
		getContentResolver().unregisterContentObserver(mObserver);
		getContentResolver().unregisterContentObserver(mMessageObserver);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back always returns to Settings; CLEAR_TOP drops anything stacked above it, and this
		// screen finishes.
		Intent intent = new Intent(this, Settings.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
	}

	public static boolean isRunning() {
		return isRunning;
	}

	/** The signed-in clients: their ids and their own JIDs. */
	private List<XmppClient> signedInClients() {
		List<XmppClient> clients = new ArrayList<XmppClient>();
		List<String> names = IMClientEngine.getSupportedClients();
		for (int type = 1; type <= names.size(); type++) {
			XmppClient client = XmppClientFactory.getClientInstance(this, type);
			// Clients that are offline, or have no local JID yet, are left out of both the roster
			// and the unread queries.
			if (client.getStatus() != StatusMode.offline && client.getLocalJid() != null)
				clients.add(client);
		}
		return clients;
	}

	/**
	 * Builds an SQL IN list of n parameters, e.g. n = 3 gives "(?,?,?)". With n = 0 it returns
	 * "()", so the selection names no client.
	 */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.append(")").toString();
	}

	private void queryRoster() {
		List<XmppClient> clients = signedInClients();
		String[] ids = new String[clients.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = String.valueOf(clients.get(i).getType());
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.BUDDY_LIST, mHandler, RosterProvider.CONTENT_URI,
				IMConstants.ROSTER_QUERY, "client_id in " + placeholders(ids.length), ids, "alias");
	}

	private void queryUnread() {
		List<XmppClient> clients = signedInClients();
		String[] jids = new String[clients.size()];
		for (int i = 0; i < jids.length; i++)
			jids[i] = clients.get(i).getLocalJid();
		String[] projection = { "my_jid", "count(*)" };
		// Counts only messages addressed to a signed-in account, grouped by sender, because my_jid
		// holds the sender.
		String mine = " and friend_jid in " + placeholders(jids.length) + " group by my_jid";
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.BUDDY_LIST_UNREAD_MSG, mHandler,
				IMConstants.MESSAGE_TABLE.CONTENT_URI, projection, ActionBar.UNREAD + Chat.Type.TEXT + mine, jids, null);
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.BUDDY_LIST_UNREAD_SHARE, mHandler,
				IMConstants.MESSAGE_TABLE.CONTENT_URI, projection, ActionBar.UNREAD + Chat.Type.SHARE + mine, jids, null);
	}

	private void fillRoster(Cursor c) {
		mBuddies.clear();
		mAvatars.clear();
		while (c.moveToNext()) {
			RosterEntry buddy = new RosterEntry();
			// Columns are looked up by name, so their order in ROSTER_QUERY does not matter.
			buddy.jid = c.getString(c.getColumnIndex("jid"));
			buddy.name = c.getString(c.getColumnIndex("alias"));
			// jid is not null in the table, so name is never null, which the name comparators
			// below rely on.
			if (TextUtils.isEmpty(buddy.name))
				buddy.name = buddy.jid;
			// status_mode is read as text; presenceIcon parses it back to a number.
			buddy.status = c.getString(c.getColumnIndex("status_mode"));
			buddy.message = c.getString(c.getColumnIndex("status_message"));
			buddy.clientId = c.getInt(c.getColumnIndex("client_id"));
			mAvatars.put(buddy.jid, c.getBlob(c.getColumnIndex("avatar")));
			mBuddies.add(buddy);
		}
		sort();
		// Cleared after sorting, so message changes go back to refreshing only the counts.
		IMClientService.setActivitySortFlag(false);
		mEmpty.setVisibility(mBuddies.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	private void sort() {
		switch (PreferenceHelper.getInstance(this).getSortOrder()) {
		// Newest activity first. Buddies with no messages get 0 and sink to the end;
		// Collections.sort is stable, so equal times keep the alias order from the query.
		case IMConstants.SORT_PREFERENCE.SORT_BY_ACTIVITY:
			Map<String, Long> latest = latestActivity();
			for (RosterEntry buddy : mBuddies) {
				Long when = latest.get(buddy.jid);
				buddy.last_msg_date = when == null ? 0L : when;
			}
			Collections.sort(mBuddies, new Comparator<RosterEntry>() {
				public int compare(RosterEntry a, RosterEntry b) {
					return Long.compare(b.last_msg_date, a.last_msg_date);
				}
			});
			break;
		case IMConstants.SORT_PREFERENCE.SORT_BY_ACCOUNT:
			Collections.sort(mBuddies, new Comparator<RosterEntry>() {
				public int compare(RosterEntry a, RosterEntry b) {
					// Groups by account in ascending client id, then by name ignoring case; ids
					// are small type numbers, so the subtraction cannot overflow.
					return a.clientId != b.clientId ? a.clientId - b.clientId : a.name.compareToIgnoreCase(b.name);
				}
			});
			break;
		default:
			Collections.sort(mBuddies, new Comparator<RosterEntry>() {
				public int compare(RosterEntry a, RosterEntry b) {
					return a.name.compareToIgnoreCase(b.name);
				}
			});
		}
	}

	/** The time of the latest message, either way, with each buddy. */
	private Map<String, Long> latestActivity() {
		Map<String, Long> latest = new HashMap<String, Long>();
		// The selection "1" matches every row and exists only to carry the group by, giving one
		// row per sender and recipient pair with its latest time.
		Cursor c = getContentResolver().query(IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "my_jid", "friend_jid", "max(timestamp)" }, "1 group by my_jid, friend_jid", null, null);
		// A null cursor gives an empty map, so every buddy gets 0 and the alias order stands.
		if (c == null)
			return latest;
		while (c.moveToNext()) {
			// Each row's time is credited to both the sender (column 0) and the recipient (column
			// 1), keeping the maximum. Rows (a, b, 100) and (b, a, 250) give a and b both 250.
			for (int i = 0; i < 2; i++) {
				Long known = latest.get(c.getString(i));
				if (known == null || known < c.getLong(2))
					latest.put(c.getString(i), c.getLong(2));
			}
		}
		c.close();
		return latest;
	}

	/**
	 * Maps a stored StatusMode ordinal to a presence dot. A null or non-numeric value, or an
	 * unknown mode, gives grey; dnd gives red, away or xa orange, and available or chat green.
	 */
	static int presenceIcon(String statusMode) {
		int status;
		try {
			status = Integer.parseInt(statusMode);
		} catch (NumberFormatException e) {
			return R.drawable.grey1;
		}
		if (status == StatusMode.dnd.ordinal())
			return R.drawable.red1;
		if (status == StatusMode.xa.ordinal() || status == StatusMode.away.ordinal())
			return R.drawable.orange;
		if (status == StatusMode.available.ordinal() || status == StatusMode.chat.ordinal())
			return R.drawable.green1;
		return R.drawable.grey1;
	}

	private class BuddyAdapter extends BaseAdapter {
		public int getCount() {
			return mBuddies.size();
		}

		public Object getItem(int position) {
			return mBuddies.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = BuddyList.this;
			// Rows are recycled, so each field below is set on every call.
			View row = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.buddy_list_item_layout, parent, false);
			RosterEntry buddy = mBuddies.get(position);
			((TextView) row.findViewById(R.id.friend_name)).setText(buddy.name);
			((TextView) row.findViewById(R.id.friend_status)).setText(buddy.message == null ? "" : buddy.message);
			row.findViewById(R.id.notification_icon).setBackgroundResource(presenceIcon(buddy.status));
			int accountPic = Utility.setAccountPicInBuddyList(
					IMClientEngine.getSupportedClients().get(buddy.clientId - 1));
			if (accountPic != -1)
				row.findViewById(R.id.account_pic).setBackgroundResource(accountPic);
			ImageView avatar = (ImageView) row.findViewById(R.id.friend_pic);
			// The cache is checked first; the stored blob is decoded only on a miss and then
			// cached. A failed decode falls through to the default icon.
			Bitmap picture = AccountPhotoCache.getInstance(context).getImage(buddy.jid);
			byte[] blob = mAvatars.get(buddy.jid);
			if (picture == null && blob != null) {
				picture = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				if (picture != null)
					AccountPhotoCache.getInstance(context).addImage(buddy.jid, picture);
			}
			if (picture != null)
				avatar.setImageBitmap(picture);
			else
				avatar.setImageResource(R.drawable.person_icon);
			Integer shares = mUnreadShares.get(buddy.jid);
			row.findViewById(R.id.unreadmsg_button).setVisibility(buddy.unreadcount > 0 ? View.VISIBLE : View.GONE);
			// A null count means the share counts have not arrived yet, so the mark stays hidden.
			row.findViewById(R.id.unreadshare_button).setVisibility(shares != null && shares > 0 ? View.VISIBLE : View.GONE);
			return row;
		}
	}
}

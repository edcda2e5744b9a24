/*
 * Runs every read as an asynchronous CustomQueryHandler query and receives the cursors in one
 * Handler, which picks the work by the token in arg1 and then closes the cursor. Each resume
 * recounts unread text and share rows. Tapping a count queries the unread rows grouped by sender
 * and shows them in a popup. Tapping a sender opens the chat directly, or first queries that
 * sender's newest unread share and then opens the whiteboard on it. Only one popup is kept at a
 * time; showing a new one closes the old.
 */
package com.bririvan.android.imclient.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.db.CustomQueryHandler;
import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.xmpp.Chat;
import com.bririvan.android.imclient.xmpp.XmppClientFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar on top of the chat, whiteboard and buddy list screens: back, the whiteboard's delete
 * and undo, and the unread message and share counts, each opening a popup of who sent them.
 */
public class ActionBar extends Fragment {

	/** Selects the unread incoming rows of a message type, which follows. */
	static final String UNREAD = "status = 0 and msg_direction = 0 and type = ";

	private TextView mMsgCount;
	private TextView mShareCount;
	private PopupWindow mPopup;
	private CustomQueryHandler mQueryHandler;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment is detached are dropped, since the views and
			// context below need an attached activity.
			if (!(msg.obj instanceof Cursor) || getActivity() == null)
				return;
			Cursor c = (Cursor) msg.obj;
			switch (msg.arg1) {
			case IMConstants.QUERY_TOKEN.ACTION_BAR_UNREAD_MESSAGE:
				// A count(*) query yields one row; the moveToFirst guard shows 0 if there is none.
				mMsgCount.setText(String.valueOf(c.moveToFirst() ? c.getInt(0) : 0));
				break;
			case IMConstants.QUERY_TOKEN.ACTION_BAR_UNREAD_SHARE:
				mShareCount.setText(String.valueOf(c.moveToFirst() ? c.getInt(0) : 0));
				break;
			case IMConstants.QUERY_TOKEN.UNREAD_CONTENT_MSG:
				showSenders(c, Chat.Type.TEXT);
				break;
			case IMConstants.QUERY_TOKEN.UNREAD_CONTENT_SHARE:
				showSenders(c, Chat.Type.SHARE);
				break;
			case IMConstants.QUERY_TOKEN.LATEST_UNREAD_SHARE:
				// Columns follow the LATEST_UNREAD_SHARE projection: client_id, my_jid (the
				// sender), friend_jid (the local account), document_name.
				if (c.moveToFirst())
					openShare(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
				break;
			}
			// Closing is safe for every token because showSenders copies the rows into strings
			// before returning.
			c.close();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_bar, container, false);
		// Created here so it exists before onResume calls updateUnreadCount.
		mQueryHandler = new CustomQueryHandler(getActivity().getContentResolver());
		mMsgCount = (TextView) v.findViewById(R.id.unread_msg_count);
		mShareCount = (TextView) v.findViewById(R.id.unread_shares_count);
		v.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Delete and undo act only on a WhiteBoard host; on other screens the buttons do
				// nothing.
				if (getActivity() instanceof WhiteBoard)
					((WhiteBoard) getActivity()).showDeleteDialog();
			}
		});
		v.findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() instanceof WhiteBoard)
					((WhiteBoard) getActivity()).undo();
			}
		});
		v.findViewById(R.id.unread_msg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				querySenders(IMConstants.QUERY_TOKEN.UNREAD_CONTENT_MSG, Chat.Type.TEXT);
			}
		});
		v.findViewById(R.id.unread_shares).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				querySenders(IMConstants.QUERY_TOKEN.UNREAD_CONTENT_SHARE, Chat.Type.SHARE);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUnreadCount();
	}

	/** Counts the unread incoming messages and shares again. */
	public void updateUnreadCount() {
		// The type number is appended to UNREAD, completing its trailing "type = " clause.
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.ACTION_BAR_UNREAD_MESSAGE, mHandler,
				IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[] { "count(*)" }, UNREAD + Chat.Type.TEXT,
				null, null);
		mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.ACTION_BAR_UNREAD_SHARE, mHandler,
				IMConstants.MESSAGE_TABLE.CONTENT_URI, new String[] { "count(*)" }, UNREAD + Chat.Type.SHARE,
				null, null);
	}

	/** Closes the unread popup if it is open. */
	public void dismiss() {
		if (mPopup != null && mPopup.isShowing())
			mPopup.dismiss();
	}

	private void querySenders(int token, int type) {
		// The group by is appended to the selection text, giving one row per my_jid with its count
		// in the last column.
		mQueryHandler.startQuery(token, mHandler, IMConstants.MESSAGE_TABLE.CONTENT_URI,
				new String[] { "client_id", "my_jid", "friend_jid", "count(*)" },
				UNREAD + type + " group by my_jid", null, null);
	}

	private void showSenders(Cursor c, final int type) {
		final List<String[]> rows = new ArrayList<String[]>();
		// A fresh cursor sits before the first row, so moveToNext starts reading at row 0.
		while (c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		View content = inflater.inflate(R.layout.unread_content_list, null);
		ListView list = (ListView) content.findViewById(R.id.unread_content_list);
		// The popup still opens when there are no rows; the empty label shows instead.
		content.findViewById(R.id.content_list_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return rows.size();
			}

			public Object getItem(int position) {
				return rows.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = inflater.inflate(R.layout.unread_list_item_layout, parent, false);
				String[] r = rows.get(position);
				((TextView) row.findViewById(R.id.sender_name)).setText(r[1]);
				((TextView) row.findViewById(type == Chat.Type.TEXT ? R.id.msg_count : R.id.share_count)).setText(r[3]);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] r = rows.get(position);
				// Closes the popup before navigating or querying, so a slow share query cannot
				// leave it showing.
				dismiss();
				// Text opens the chat at once. A share needs its document name, so the newest
				// unread share from this sender is queried first; the limit rides on the sort
				// order text, and the reply comes back as LATEST_UNREAD_SHARE.
				if (type == Chat.Type.TEXT)
					openChat(Integer.parseInt(r[0]), r[1]);
				else
					mQueryHandler.startQuery(IMConstants.QUERY_TOKEN.LATEST_UNREAD_SHARE, mHandler,
							IMConstants.MESSAGE_TABLE.CONTENT_URI,
							new String[] { "client_id", "my_jid", "friend_jid", "document_name" },
							UNREAD + Chat.Type.SHARE + " and my_jid = ?", new String[] { r[1] },
							"timestamp desc limit 1");
			}
		});
		// Closes any earlier popup before its reference is replaced, so no window is left without
		// a handle.
		dismiss();
		mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopup.setBackgroundDrawable(new ColorDrawable(0));
		mPopup.setOutsideTouchable(true);
		// Anchored under whichever button was tapped.
		mPopup.showAsDropDown(getView().findViewById(type == Chat.Type.TEXT ? R.id.unread_msg : R.id.unread_shares));
	}

	private void openChat(int clientId, String sender) {
		Context context = getActivity();
		// With no roster entry for the sender, nothing opens.
		RosterEntry entry = XmppClientFactory.getClientInstance(context, clientId).getRosterEntry(sender);
		if (entry == null)
			return;
		Intent intent = new Intent(context, ChatScreen.class);
		intent.putExtra("friendRosterEntry", entry);
		intent.putExtra(ChatScreen.EXTRA_CLIENT_ID, clientId);
		// CLEAR_TOP finishes any activities above an existing ChatScreen in the task instead of
		// stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void openShare(int clientId, String sender, String me, String docName) {
		Chat chat = new Chat(clientId, me, sender, Chat.Type.SHARE, docName, "");
		Bundle b = new Bundle();
		b.putSerializable(WhiteBoard.SHARE_DATA, chat);
		Intent intent = new Intent(getActivity(), WhiteBoard.class);
		intent.putExtra(WhiteBoard.SHARE_BUNDLE, b);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		IMClientEngine.setNewShare(false);
		IMClientEngine.changeDocName(true);
		startActivity(intent);
	}
}

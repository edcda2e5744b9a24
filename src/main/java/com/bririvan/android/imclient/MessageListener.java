/*
 * Routes each incoming chat. Text is stored at once and a notification is shown. Share packets are
 * grouped by document name, with one ShareReceiver thread per name. The receiver map is shared by
 * the callers and the receiver threads, so every read or write of it holds its lock.
 */
package com.bririvan.android.imclient;

import android.content.ContentValues;

import com.bririvan.android.imclient.utility.IMConstants;
import com.bririvan.android.imclient.utility.Log;
import com.bririvan.android.imclient.xmpp.Chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the chats that arrive from the clients and from push messages: text is stored as an
 * unread incoming message and notified; share packets go to the ShareReceiver of their document,
 * which joins them and hands the whole share back through insertMessageIntoDatabase.
 */
public class MessageListener {
	private static final String LOG_TAG = "MessageListener";

	/**
	 * Keyed by document name; an entry lives from the first packet of a share until its receiver
	 * calls removeThread.
	 */
	private final Map<String, ShareReceiver> mShareThreads = new HashMap<String, ShareReceiver>();

	public void onNewChatReceived(Chat chat) {
		if (chat.type() == Chat.Type.SHARE) {
			synchronized (mShareThreads) {
				ShareReceiver receiver = mShareThreads.get(chat.docName());
				if (receiver == null) {
					// The first packet is added before start, since run() reads the last packet.
					receiver = new ShareReceiver(chat.docName(), this);
					mShareThreads.put(chat.docName(), receiver);
					receiver.addPacket(chat);
					receiver.start();
				} else {
					receiver.addPacket(chat);
				}
			}
		} else {
			Log.v(LOG_TAG, "text from " + chat.from());
			insert(chat, Chat.Type.TEXT, "", chat.getContent());
			IMClientNotificationManager.getInstance().showNotification();
		}
	}

	public void removeThread(ShareReceiver receiver) {
		synchronized (mShareThreads) {
			// Removes the entry only if it still maps to this receiver, so a stale receiver cannot
			// drop a different one registered under the same name.
			if (mShareThreads.get(receiver.getDocName()) == receiver)
				mShareThreads.remove(receiver.getDocName());
		}
	}

	public void insertMessageIntoDatabase(Chat chat, String hexString) {
		insert(chat, Chat.Type.SHARE, chat.docName(), hexString);
	}

	private void insert(Chat chat, int type, String docName, String content) {
		ContentValues values = new ContentValues();
		values.put("client_id", chat.getClientId());
		// The sender goes into my_jid and the recipient into friend_jid. ActionBar and BuddyList
		// read the columns the same way, treating my_jid as the sender.
		values.put("my_jid", chat.from());
		values.put("friend_jid", chat.to());
		values.put("type", type);
		values.put("document_name", docName);
		values.put("content", content);
		// The time of storing, not of sending; BuddyList's activity sort orders by this value.
		values.put("timestamp", System.currentTimeMillis());
		values.put("status", IMConstants.MESSAGE_STATUS.UNREAD_MSG);
		values.put("msg_direction", IMConstants.MESSAGE_DIRECTION.IN_COMING_MSG);
		IMClientEngine.getContext().getContentResolver()
				.insert(IMConstants.MESSAGE_TABLE.CONTENT_URI, values);
		// Tells BuddyList that its order may be stale, so its next message change reloads and
		// re-sorts the roster.
		IMClientService.setActivitySortFlag(true);
	}
}

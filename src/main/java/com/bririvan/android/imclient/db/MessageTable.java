/*
 * Defines the message table and a trigger that caps the history kept for each conversation.
 * onCreate builds the table and then attaches the trigger. onUpgrade drops the table and calls
 * onCreate again, so an upgrade loses all stored messages.
 */
package com.bririvan.android.imclient.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririvan.android.imclient.utility.IMConstants.MESSAGE_TABLE;
import com.bririvan.android.imclient.utility.Log;

public class MessageTable {

	private static boolean D = true;
	private static final String LOG_TAG = "MessageTable";

	/**
	 * Checked after each insert: once a conversation holds more than 99 rows, one row is removed.
	 * For example, an insert that brings the count to 100 makes the trigger delete the oldest row,
	 * leaving 99.
	 */
	private static final int MAX_ENTRIES_FOR_USER = 99;
	private static final String TRIGGER_NAME = "EntryLimitation";
	/**
	 * A conversation matches in both directions, because my_jid and friend_jid must each be one of
	 * the new row's two JIDs, so messages from A to B and from B to A count together. Each firing
	 * deletes only the single row with the lowest timestamp.
	 */
	private static final String TRIGGER_LIMIT_CHAT_HISTORY = 
		"CREATE TRIGGER EntryLimitation AFTER INSERT ON message " +
		"WHEN (SELECT Count() FROM message WHERE my_jid IN (NEW.my_jid,NEW.friend_jid) AND friend_jid IN (NEW.my_jid,NEW.friend_jid)) > " +
		MAX_ENTRIES_FOR_USER + " "+
		"BEGIN"+
		"  DELETE FROM message WHERE _id IN (SELECT _id FROM message WHERE my_jid IN (NEW.my_jid,NEW.friend_jid) AND friend_jid IN (NEW.my_jid,NEW.friend_jid) ORDER BY timestamp ASC LIMIT 1); " +
		"END";

	private static final String DATABASE_CREATE = new StringBuffer()
	.append("create table if not exists ")
	.append(MESSAGE_TABLE.TABLE_NAME)
	.append("( ")
	.append(MESSAGE_TABLE.ID)
	.append(" integer primary key autoincrement, ")
	.append(MESSAGE_TABLE.CLIENT_ID)
	.append(" integer not null, ")
	.append(MESSAGE_TABLE.MY_JID)
	.append(" text not null, ")
	.append(MESSAGE_TABLE.FRIEND_JID)
	.append(" text not null, ")
	.append(MESSAGE_TABLE.MSG_TYPE)
	.append(" integer not null, ")
	.append(MESSAGE_TABLE.DOC_NAME)
	.append(" text, ")
	.append(MESSAGE_TABLE.MSG_CONTENT)
	.append(" text, ")
	.append(MESSAGE_TABLE.MSG_TRANSLATED_CONTENT)
	.append(" text, ")
	.append(MESSAGE_TABLE.TIMESTAMP)
	.append(" long not null, ")
	.append(MESSAGE_TABLE.MSG_DIRECTION)
	.append(" integer not null, ")
	.append(MESSAGE_TABLE.STATUS)
	.append(" integer not null );")
	.toString();

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		Log.v(LOG_TAG, "table oncreate : " + DATABASE_CREATE);
		// The trigger is attached to the message table, so it can only be created after that table
		// exists. Dropping the table in onUpgrade drops the trigger too, which lets this call
		// create it again.
		attachTrigger(database, "");
	}

	// Remove message in the oldest order, if message of my_jid and frd_jid more than MAX_ENTRIES_FOR_USER
	public static void attachTrigger(SQLiteDatabase database, String jid)
	{
		database.execSQL(TRIGGER_LIMIT_CHAT_HISTORY);
		Log.v(LOG_TAG, "trigger created ");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (D)
			Log.v(LOG_TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
		database.execSQL(new StringBuffer().append("DROP TABLE IF EXISTS ")
				.append(MESSAGE_TABLE.TABLE_NAME).toString());
		onCreate(database);
	}

}
